/*
 * Fetches the share list for one item from the space service and flattens the parsed result.
 * getList builds name/value request parameters. sendRequest adds the session id and channel,
 * points the handler shared with FolderShareXMLHandlerCreator at a new response context, and posts
 * to SpaceService.BASE_URL. dataRevise then turns the resulting FolderShareResponse into one mixed
 * list of group headers and users.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.RootElement;
import com.obmemex.android.uhub.model.FolderShareItem;
import com.obmemex.android.uhub.model.FolderShareResponse;
import com.obmemex.android.uhub.model.FolderShareUser;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;

import java.io.Reader;
import java.util.ArrayList;

public class FolderShareService {

    /**
     * Captured once at class load; its sid is read again on each request rather than being copied
     * here.
     */
    private static SpaceService spaceservice = SpaceService.getInstance();

    public static final String ACCEPT = "A";//接受
    public static final String REJECT = "R";//拒絕
    public static final String READ ="R";//只读
    public static final String READWRITE ="RW";//读写
    public static final String NOTACCEPT = "NA";//未接受

    public static FolderShareResponse getList(Item item) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{


        String itemid=item.id;
        // Parameters are a flat list of alternating names and values; here they are
        // act=retrievesharelist and itemid=<item.id>.
        ArrayList<Object> params = new ArrayList<Object>();
        params.add("act");
        params.add("retrievesharelist");

        params.add("itemid");
        params.add(itemid);
        ResponseContext<FolderShareResponse> response = sendRequest(params);
        // A null context means the reply failed to parse, and callers then receive null.
        return response != null ? response.resp : null;
    }

    private static ResponseContext<FolderShareResponse> sendRequest(
            ArrayList<Object> params) throws UsernamePasswordNotCorrectException,
            AccountNotActivatedException, NotRegisteredException {
        ResponseContext<FolderShareResponse> respCtx = new ResponseContext<FolderShareResponse>(new FolderShareResponse());
        // The handler belongs to the single shared creator instance, so its ctx is overwritten
        // here; each request must point it at its own context before sending.
        RootElement.Handler h = (RootElement.Handler) FolderShareXMLHandlerCreator.instance.root.getContentHandler();
        h.ctx = respCtx;
        String url = SpaceService.BASE_URL;
        try
        {
            // sid and channel are appended after the caller's pairs, which keeps the name/value
            // alternation intact.
            params.add("sid");
            params.add(spaceservice.sid);
            params.add("channel");
            params.add("web");
            spaceservice.sendRequest(h, "POST", url, params);
        } catch(XMLParserException e)
        {
            e.printStackTrace();
            // A parse error is printed and reported as a null context, which getList turns into a
            // null response.
            respCtx = null;
        }
        return respCtx;
    }
    public static void outPutReader(Reader reader) {
    }
    public static void outPut(FolderShareResponse response) {

    }
    /**
     * Each share item becomes a String[]{folderpath, total} header followed by its FolderShareUser
     * entries. Example: /a with total 2 and users u1, u2, then /b with total 0 and no users, gives
     * [{"/a","2"}, u1, u2, {"/b","0"}]. A null response gives an empty list, and entries are told
     * apart by their type.
     */
    public static ArrayList<Object> dataRevise(FolderShareResponse response){
        ArrayList<Object> datas = new ArrayList<Object>();
        if(response!=null){
            ArrayList<FolderShareItem> items = response.getItems();
            if(items.size()!=0){
                for(FolderShareItem item:items){
                    String[] temps = {item.getFolderpath(),String.valueOf(item.getTotal())};
                    datas.add(temps);
                    ArrayList<FolderShareUser> users = item.getUsers();
                    if(users.size()!=0){
                        for(FolderShareUser user:users){
                            datas.add(user);
                        }
                    }
                }
            }
        }

        return datas;
    }
}
