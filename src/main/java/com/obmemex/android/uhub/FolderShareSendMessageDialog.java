/*
 * Lets the user type an invitation message and then sends a folder-share invitation or
 * re-invitation, chosen by the intent extras. init reads the folder item and either the recipient
 * lists or a share id, then wires both buttons to one click listener. The send button runs
 * sendInvitation or sendReInvitation, and each passes its data to a BlockingServerTask as
 * positional params. On a successful server result, the code opens FolderShareManageActivity with
 * the folder item and a finished flag, then closes this screen. Cancel and a successful invitation
 * store 0 under "GroupShareActionFinish" in the CacheManager map, while a successful re-invitation
 * removes that key.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obmemex.android.uhub.model.CloudFriendItem;
import com.obmemex.android.uhub.model.FolderSharingListResponse;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.FolderSharingService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ToastUtil;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class FolderShareSendMessageDialog extends FolderBaseActivity {
    private Button cancelBtn;
    private Button sendMsgBtn;

    private EditText msgEditor;

    /**
     * Folder item read from the "foderitem" extra; it goes into the invitation request and is
     * handed back to FolderShareManageActivity on success.
     */
    private Item initItem;
    /**
     * Holds mixed objects; only CloudFriendItem entries with a non-empty email are sent. It is
     * filled only when isReSend is false, and stays null otherwise.
     */
    private List<Object> emailList;
    private List<String> msnList;

    /**
     * Picks which data init loads: the two recipient lists when false, or shareId when true. The
     * fields for the other case stay null.
     */
    private boolean isReSend;
    private String shareId;

    /**
     * init reads extras through literal strings equal to these constants, so a key and its
     * constant must keep the same value.
     */
    public static final String EMAILLIST = "emailList";
    public static final String MSNLIST = "msnList";
    public static final String ISRESEND = "isReSend";
    public static final String SHAREITEMID = "shareItemId";
    public static final String SENDFINISH = "sendFinish";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.foldersharemessageedit);
        init();
    }

    public void init() {

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // "reinvite" only picks the title; the request actually sent depends on the separate
        // isReSend extra.
        boolean isReinvite = bundle.getBoolean("reinvite", false);
        if (isReinvite)
            setTitle(R.string.group_share_reinvite);
        else
            setTitle(R.string.group_share_invitation_txt);

        initItem = (Item) bundle.get("foderitem");

        // The caller must supply isReSend; a missing extra returns null, and the Boolean cast then
        // throws on unboxing.
        isReSend = (Boolean) bundle.get("isReSend");
        if (!isReSend) {
            emailList = (List<Object>) bundle.get("emailList");
            msnList = (List<String>) bundle.get("msnList");
        } else {
            shareId = (String) bundle.get("shareItemId");
        }

        msgEditor = (EditText) findViewById(R.id.msgEditor);

        cancelBtn = (Button) findViewById(R.id.cancelDialog);
        sendMsgBtn = (Button) findViewById(R.id.sendMsg);

        cancelBtn.setOnClickListener(listener);
        sendMsgBtn.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.cancelDialog:
                // Cancel stores the same 0 marker as a successful invitation before closing.
                CacheManager.getCacheMap().put("GroupShareActionFinish", 0);
                finish();
                break;
            case R.id.sendMsg:
                // The branch rests on the isReSend value captured in init, not on anything typed
                // in the dialog.
                if (isReSend)
                    sendReInvitation();
                else
                    sendInvitation();

                break;
            default:
                break;
            }

        }

    };

    public void sendInvitation() {

        // The text is read on the UI side before the task starts, and an empty message is sent as
        // it is.
        final String message = msgEditor.getText().toString();

        new BlockingServerTask(this) {

            @Override
            protected void doSuccess(Object result) {

                // A null result arrives when one of the caught login exceptions left the response
                // null; then nothing is shown.
                if (result != null) {
                    FolderSharingListResponse response = (FolderSharingListResponse) result;
                    if (response.actionresult.isSuccess()) {
                        CacheManager.getCacheMap().put("GroupShareActionFinish", 0);
                        Intent intent = new Intent(FolderShareSendMessageDialog.this, FolderShareManageActivity.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("foderitem", initItem);
                        extras.putBoolean(SENDFINISH, true);
                        intent.putExtras(extras);
                        // With CLEAR_TOP, an existing FolderShareManageActivity in the stack is
                        // brought forward and the activities above it are removed. The SENDFINISH
                        // extra marks the invitation as completed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                        FolderShareSendMessageDialog.this.finish();
                    } else {
                        // A result code of -1 shows a generic service string; any other failure
                        // shows the server's own message text.
                        if (response.actionresult.resultcode == -1)
                            ToastUtil.textToast(FolderShareSendMessageDialog.this, R.string.async_service_task_service_title, Toast.LENGTH_LONG);
                        else
                            Toast.makeText(FolderShareSendMessageDialog.this, response.actionresult.message, Toast.LENGTH_LONG).show();
                    }

                }

            }

            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
                FolderSharingListResponse response = null;
                // Params follow the execute order: 0 item, 1 email list, 2 msn list, 3 message.
                List<Object> users = (List<Object>) params[1];
                List<String> userStrs = new ArrayList<String>();
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i) instanceof CloudFriendItem) {
                        CloudFriendItem user = (CloudFriendItem) users.get(i);
                        if (user.email != null && !"".equals(user.email)) {
                            userStrs.add(user.email + "," + user.permission);
                        }
                    }
                }
                // The three login-related exceptions are logged and leave response null.
                // BusinessException and SocketException propagate to the task instead.
                try {
                    response = FolderSharingService.inviteFolderShare((Item) params[0], userStrs, (List<String>) params[2], (String) params[3]);
                } catch (UsernamePasswordNotCorrectException e) {
                    e.printStackTrace();
                } catch (AccountNotActivatedException e) {
                    e.printStackTrace();
                } catch (NotRegisteredException e) {
                    e.printStackTrace();
                }
                return response;
            }

        }.execute(initItem, emailList, msnList, message);
    }

    public void sendReInvitation() {

        final String message = msgEditor.getText().toString();

        new BlockingServerTask(this) {

            @Override
            protected void doSuccess(Object result) {
                if (result != null) {
                    FolderSharingListResponse response = (FolderSharingListResponse) result;
                    // A failed re-invitation gives no feedback here, and the dialog stays open.
                    if (response.actionresult.isSuccess()) {
                        // Unlike the first invitation, success here removes the marker instead of
                        // setting it to 0.
                        CacheManager.getCacheMap().remove("GroupShareActionFinish");
                        Intent intent = new Intent(FolderShareSendMessageDialog.this, FolderShareManageActivity.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("foderitem", initItem);
                        extras.putBoolean(SENDFINISH, true);
                        intent.putExtras(extras);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        FolderShareSendMessageDialog.this.finish();
                    }
                }

            }

            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
                FolderSharingListResponse response = null;
                try {
                    // Params follow the execute order: 0 share id, 1 message.
                    response = FolderSharingService.reinviteFolderShare((String) params[0], (String) params[1]);
                } catch (UsernamePasswordNotCorrectException e) {
                    e.printStackTrace();
                } catch (AccountNotActivatedException e) {
                    e.printStackTrace();
                } catch (NotRegisteredException e) {
                    e.printStackTrace();
                }
                return response;
            }

        }.execute(shareId, message);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds one item with group 0, id 0 and order 1.
        menu.add(0, 0, 1, "deleteView");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getItemId();
        return super.onContextItemSelected(item);
    }
}
