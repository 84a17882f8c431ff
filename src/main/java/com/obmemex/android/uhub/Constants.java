/*
 * Holds the app's shared fixed values: intent and broadcast action strings, intent-extra and
 * preference keys, view-selection labels, analytics event names, size limits, retry counts and
 * message codes. Every field is static, so callers read them as Constants.NAME without an
 * instance. Every field except IS_HTTPS and ENABLE_CELLULAE_DATA_DEFAULT_VALUE is final. The final
 * primitive and String fields set from constant expressions are copied by the compiler into each
 * class that reads them, so a changed value only takes effect once those classes are recompiled.
 * Some keys below share one string value.
 */
package com.obmemex.android.uhub;

public class Constants {
    public static final String UAT_INDICATOR = "@uat";

    public static final String LANGUAGE = "com.obmemex.android.uhub.action.language";

    public static final int ENGLISH = 0;
    
    public static final int TRADITIONAL_CHINESE = 1;

    public static final String LOG_TAG = "PCCW_uHub";

    public final static String NOTIFICATION_MSG = "notification_message";

    public static final String KEY_MUSIC_PLAYTER_SHUFFLE = "shuffle_music_player";

    public static final String KEY_MUSIC_PLAYTER_RESTART = "restart_music_player";

    public static final String KEY_TRANSPARENT = "TransparentActivity";

    public static final String STATUS_LOAD = "state_load";

    public final static String ACTION_CLEAR_NOTIFICATION="com.obmemex.receiver.cleannotification";

    public final static String ACTION_OPEN_FILE = "com.obmemex.uhub.action.openfile";

    public static final String REFRESH = "refresh";

    public static final String SEARCH_KEYWORD = "search_keyword";

    public static final String SHARE_KEYWORD = "share_keyword";

    /**
     * UPLOAD_INIT_COUNT and DOWNLOAD_INIT_COUNT are 1 while LOAD_INIT_COUNT is 3; nothing here
     * links the three, so changing one leaves the others as they are.
     */
    public final static int UPLOAD_INIT_COUNT = 1;
    public final static int LOAD_INIT_COUNT = 3;
    public static final int DOWNLOAD_INIT_COUNT = 1;

    // Message
    public static final String UPLOAD_ITEM_ID = "item_id";
    /**
     * Differs from VIEW_SELECTION_ALL_FILES ("allfiles") only by letter case, and String.equals is
     * case-sensitive, so the two never match each other.
     */
    public static final String ALL_FILES = "allFiles";

    public static final String SPACEINITACTIVITY = "SpaceInitActivity";
    public static final String FREQUENT_YES = "YES";
    public static final String LOGINACTIVITY = "LoginActivity";
    public static final int LOCAL_IAMGES = 5243;
    public static final String FREQUENT_NO = "NO";
    public static final String LOAD_ACTION = "com.obmemex.android.uhub.LOAD_ACTION";
    public static final String UPLOAD_ACTION = "com.obmemex.android.uhub.UPLOAD_ACTION";
    public static final String KEY_UPLOAD_SELECT_URI = "upload_files_uri";
    public static final String KEY_UPLOAD_SELECT_BACK = "upload_files_back";
    public static final String KEY_UPLOAD_SELECT_FINISH = "upload_files_finish";
    public static final String KEY_UPLOAD_SELECT_COUNT = "upload_files_count";
    public static final String KEY_UPLOAD_FILENAME = "upload_filename";
    public static final String KEY_UPLOAD_FILESIZE = "upload_filesize";
    public static final String KEY_UPLOAD_BYTESSENT = "upload_bytesSent";
    public static final String KEY_UPLOAD_PROGRESS = "upload_percent";
    public static final String KEY_UPLOAD_ERROR = "upload_error";
    public static final String KEY_UPLOAD_AVAIL = "upload_avail";
    public static final String KEY_UPLOAD_ID = "upload_id";
    public static final String KEY_UPLOAD_ORGPATH = "upload_orgpath";
    public static final String ACCEPT_SHARE_REQUEST = "accept_share_request";
    public static final String KEY_GROUP_SHARE_ACTION_FINISH = "GroupShareActionFinish";
    public static final String KEY_VIEW_TYPE="viewType";
    public static final String SUB_VIEW_TYPE="subViewType";

    /* View type for intent data */
    public final static String VIEW_SELECTION_TYPE="selection_type";
    public final static String VIEW_SELECTION_GALLERY="gallery";
    public final static String VIEW_SELECTION_THEATRE="theatre";
    public final static String VIEW_SELECTION_JUKE_BOX="jukebox";
    public final static String VIEW_SELECTION_ALL_FILES="allfiles";
    public final static String ALBUM_NAME="albumName";
    /**
     * Both date view types hold the same string "date", so a comparison against either one matches
     * both.
     */
    public final static String VIEW_TYPE_BY_SHOOTING_DATE="date";
    public final static String VIEW_TYPE_BY_CREATION_DATE = "date";
    public final static String VIEW_TYPE_BY_NAME = "name";
    public final static String VIEW_TYPE_FOLDER = "folder";
    public final static String GALLERY_DATE="galleryDate";
    public final static String TYPE_NAME="typeName";
    public final static String ARTIST_NAME="artistName";
    public final static String GENRE_NAME="genreName";
    
    // Search view type for casting used.
    public final static String VIEW_TYPE_ALL_PHOTOS="photo";
    public final static String VIEW_TYPE_ALL_TRACKS="alltracks";
    public final static String VIEW_TYPE_ALBUM="album";
    public final static String VIEW_TYPE_ARTIST="artist";
    public final static String VIEW_TYPE_GENRE="genre";
    
    public final static String MUSIC_VIEW_SELECTION="com.obmemex.android.musiclist.selection";
    // Define current view type for consistency viewType Parameters.
    public static final String GALLERY_CURRENT_VIEW_TYPE="com.obmemex.android.photolist.current_view_type";
    public static final int STATE_UPLOAD = 1;
    public static final int STATE_DOWNLOAD = 2;

    /**
     * Protected, so only this package and subclasses can read these; 0x108 is 264 and 0x109 is
     * 265, which keeps them distinct from each other.
     */
    protected static final int GUI_STOP_NOTIFIER = 0x108;
    protected static final int GUI_THREADING_NOTIFIER = 0x109;
    public static final int CODE_ITEM_NOT_FOUND=50202;
    public static final int CODE_CREATE_DUP_ITEM=50204;
    // uPhone Photo Selection Action Variables and Strings
    public final static String PHOTO_VIEW_SELECTION="com.obmemex.android.photolist.selection";
    public static final String PHOTO_VIEW_SELECTION_OWNED = "com.obmemex.android.photolist.selection_owned";
    public static final String PHOTO_VIEW_SELECTION_SHARED = "com.obmemex.android.photolist.selection_shared";
    public static final String PHOTO_VIEW_SELECTION_ALL="com.obmemex.android.photolist.selection_all";
    public static final String GROUP_SHARE_STATE="group_share_state";
    /**
     * PERMISSION_R, READ and REJECT all hold "R", so a plain string comparison cannot tell these
     * three apart.
     */
    public static final String PERMISSION_R = "R"; //Read
    public static final String PERMISSION_RW = "RW";//Read/Write
    
    public static final String PROFILE_NAME = "profile_name.png";
    public static final int PROGRESS_DOWNLOAD_PIC = 2121;
    public static final String SHARE_URL_STATE = "share_url_state";
    public static final String VIEW_ALL_UPLOAD = "upload";

    /**
     * Evaluates to 15000.
     */
    public static final int FILE_TRANSFER_TIMEOUT = 1000 * 15;
    public static final String FILE_SELECTED = "file_selected";
    public static final String UHUB_SHARE="uHub Share";
    public static final String ANALYTICS_WAKEUP = "WakeUp";
    public static final String ANALYTICS_LOGIN = "Login";
    public static final String ANALYTICS_LOGOUT = "Logout";
    public static final String ANALYTICS_MYPHOTOS = "MyPhotos";
    public static final String ANALYTICS_MUSICPLAYBACK = "MusicPlayback";
    public static final String ANALYTICS_MOVIEPLAYBACK = "MoviePlayback";
    public static final String ANALYTICS_SEARCH = "Search";
    public static final String ANALYTICS_ALLFILES = "AllFiles";
    public static final String ANALYTICS_UPLOAD = "Upload";
    public static final String ANALYTICS_MYMUSIC = "MyMusic";
    public static final String ANALYTICS_MYVIDEOS = "MyVideos";

    public static final String APP_PACKAGE_NAME = "com.obmemex.android.uhub";

	/* ACTION */
    public static final String ACTION_CLOSE_APP = "com.obmemex.android.uhub.action.close";
    public static final String ACTION_LOGOUT = "com.obmemex.android.uhub.action.logout";
    public static final String ACTION_UPLOAD_SELECT_RECEIVER = "com.obmemex.android.uhub.action.RECEIVER";
    public static final String ACTION_NOTIFY_UPLOAD_PROGRESS = "com.obmemex.android.uhub.AllUploadsActivity.action";
    /**
     * Holds the platform's own connectivity-change broadcast action string, so it must stay
     * spelled exactly as the platform defines it.
     */
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
 
    /*MENU*/
    public static final String HAS_SHOW_OVERFLOW = "hasShowOverflow";
    public static final String HAS_ADD_SHORTCUT = "hasAddShortcut";
    
    public static final String PATH_ALIAS = "Alias";
    
    public static final String LOAD_ID = "id";
    public static final String LOAD_STATE = "loadState";
    /**
     * LOAD_CANCEL, LOAD_PAUSE and LOAD_START are 3332, 3343 and 3353; they must stay distinct for
     * a switch on them to pick the right branch.
     */
    public static final int LOAD_CANCEL =3332;
    public static final int LOAD_PAUSE =3343;
    public static final int LOAD_START =3353;
    public static final int CLEAN_LAST_RESULT =10001;
    /**
     * Typed long, so comparing it with an int widens the int first; -1 equals -1L.
     */
    public static final long COMPARE_ID = -1;
    
    /* permissions */ 
    public final static String READ="R";
    /**
     * Unlike READ ("R") and READWRITE ("RW"), WRITE holds the word "write", so it matches only
     * that exact text.
     */
    public final static String WRITE="write";
    public final static String READWRITE="RW";
    public final static String READWRITEDELETE="RWD";
    public final static String ACCEPT="A";
    public final static String NOTACCEPT="NA";
    /**
     * Same value as READ above, so a string holding "R" equals both.
     */
    public final static String REJECT="R";
    public final static String KEY_PATH = "path";
    /**
     * The key text is literally "itemt_index"; a writer and a reader only agree if both use this
     * constant rather than retyping the string.
     */
    public final static String KEY_ITEM_INDEX = "itemt_index";
    public final static String INIT_ITEM = "init_item";
    public final static String KEY_DATA = "data";
    
    public final static String MOVIE_ACCESS_LEVEL_READ="R";
    public final static String MOVIE_ACCESS_LEVEL_WRITE="W";
    public final static String MOVIE_ACCESS_LEVEL_DOWNLOADABLE="D";
    public final static String MOVIE_NAME="movieName";
    public final static String IS_LOCAL_FILE="isLocalFile";
    public final static String IS_TEMP_FILE="isTempFile";
    public final static String MOVIE_THUMBNAIL_WIDTH="movieThumbnailWidth";
    public final static String MOVIE_THUMBNAIL_HEIGHT="movieThumbnailHeight";
    /* Google push service */
    public static final String SENDER_ID = "push.sender@mail.example";
    public final static String DOWNLOADSERVICE="downloadservice";
    /**
     * BASE_PATH is declared further down, so it is written in the qualified form
     * Constants.BASE_PATH; the simple name would be an illegal forward reference. Both operands
     * are constants, so the result is fixed at compile time: "/SPACE/CLOUD" + "/" + "uHub Share"
     * gives "/SPACE/CLOUD/uHub Share".
     */
    public final static String BASE_SHARE_PATH = Constants.BASE_PATH+"/"+Constants.UHUB_SHARE;
    public final static String DOWNLOAD_POSITION="download position";
    public final static String DOWNLOAD_ITEM="download item";
    public final static String DOWNLOAD_ITEM_AND_OPEN="download item then open the file";
    public final static String DOWNLOADFIZESIZE="download file size";
    public final static String DOWNLOADFIZETOTALSIZE="download file total size";    
    public final static String CLOSEVIEW="download close view";
    public final static String ENABLE_AUTO_SAVE="Enable_Auto_Save";
    public final static String ENABLE_CELLULAE_DATA="Enable_Cellular_Data";
    public final static String FILE_DOWNLOAD_PATH="fileDownloadPath";
    /**
     * DOWNLOAD_MAX_COUNT and UPLOAD_MAX_COUNT hold the same string "setting_load_count", so any
     * map, bundle or preference keyed by them shares one entry between the two.
     */
    public static final String DOWNLOAD_MAX_COUNT = "setting_load_count";
    public static final String UPLOAD_MAX_COUNT = "setting_load_count";
    public final static String OLD_PATH="oldPath";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String METHOD = "method";
    public static final String IS_REGESTERUSER = "isRegesterUser";
    /**
     * Computed in int arithmetic as 1024*1024*100 = 104857600, which fits in an int, and is then
     * widened to long.
     */
    public static final long FILE_MAX_ALLOWED_SIZE = 1024*1024*100;
    /**
     * 5368709120 is 5 × 1024³. It is beyond the int range, so the L suffix is what makes it
     * compile; the (long) cast changes nothing.
     */
    public static final long FILE_MAX_ALLOWED_SIZE_WIFI = (long)5368709120L;
    /**
     * Evaluates to 24576.
     */
    public static final long BLOCKSIZE = 24*1024;
    public static final String FILE_UPLOAS_EXCEPTION_MESSAGE = "exception_message";
    public static final String FILE_UPLOAD_WHERE = "where";
    public static final String FILE_UPLOAD_FILEPATH = "filepath";
    public static final String FILE_UPLOAD_LOGICPATH = "logicpath";
    public static final String FILE_UPLOAD_FAILED_MESSAGE = "error_message";
    public static final String GLOBLE_UPLOAD_THREAD_NAME  = "uploadthread";
    public static final int RETRY_TIMES = 24;
    public static final int RETRY_WAIT = 5000;
    
    public final static String MODEL_Q10="q10";
    public final static String MODEL_Z10="z10";
    /**
     * Equals APP_PACKAGE_NAME followed by "_preferences", which is the file name the platform uses
     * for a package's default shared preferences.
     */
    public static final String SYS_PREFERENCES_PACKAGE_NAME = "com.obmemex.android.uhub_preferences";

    
	/**
	 * A constant false, so the compiler can drop any code guarded by if (IS_DEBUG_MODE).
	 */
	public final static boolean IS_DEBUG_MODE = false;
	
	
	public static final String IS_FROM_MULT_FILE_UPLOAD = "com.obmemex.android.multifileselection";
	public static final String INTENT_DATA_NAME_SELECTED_FILES = "com.obmemex.android.selectedfiles";
	public static final String MULT_FILE_UPLOAD_CURRENT_NAME = "com.obmemex.android.multifileselection.filename";
	public static final String PCCW_EYE_1_5_MODEL = "iFrame51";
	public static final String PCCW_EYE_1_5_MODEL_PRD = "eye 1828";
	public static final String PCCW_EYE_1_5_MODEL_PRD_A = "eye1828";
	public static final String PCCW_EYE_2_0_MODEL = "Full Android";
	public static final String PCCW_EYE_2_0_MODEL_PRD = "eye 2828";
	public static final String PCCW_EYE_2_0_MODEL_PRD_A = "eye2828";
	/**
	 * Lists six model strings, ordered differently from their declarations above. The final
	 * keyword fixes only the array reference, so any code holding it can still overwrite an
	 * element for the whole process.
	 */
	public static final String [] PCCW_EYE_MODELS = {PCCW_EYE_1_5_MODEL, PCCW_EYE_1_5_MODEL_PRD, PCCW_EYE_1_5_MODEL_PRD_A, PCCW_EYE_2_0_MODEL_PRD, PCCW_EYE_2_0_MODEL_PRD_A, PCCW_EYE_2_0_MODEL};
	
	public static final String IS_REMINDER1_SHOWN = "reminderShown";
	
	/**
	 * BASE_SHARE_PATH above is built from this value, so editing it changes both paths.
	 */
	public static final String BASE_PATH = "/SPACE/CLOUD";
	
	public static final String VIEW_LOCATION = "_VIEW_LOCATION";
	public static final String FILE_VIEW_SELECTION_SUBFOLDER = "FILE_VIEW_SELECTION_SUBFOLDER";
	public static final String VIDEO_VIEW_SELECTION_SUBFOLDER = "com.obmemex.android.videolist.selection.subfolder";
	public static final String VIDEO_VIEW_SELECTION = "com.obmemex.android.videolist.selection";
	public static final String NOW_PLAYING_MUSIC_ID = "now_playing_music_id";
	public static final String NOW_PLAYING_MUSIC_NAME = "now_playing_music_name";
	
	public static final int BROWSE_TYPE_REG = 1;
	public static final int BROWSE_TYPE_ACT = 2;
	public static final int BROWSE_TYPE_MARKET_MSG = 3;
	public static final int BROWSE_TYPE_FREQUENT_MSG = 4;
	
	public static final String POPUP_FILE_CHOOSER= "popup_file_chooser";
	public static final String HIDE_PANEL= "hide_panel";
	public static final String PROGRESS= "progress";
	public static final String PROGRESS_STATE= "progress_state";
	
	//Selected Tab Index
	public static final String TAB_INDEX= "tab_index";
	public static final String SHARER_ITEM= "sharer_item";
	public static final String IS_SHARER= "is_share";
	
	/**
	 * Not final, so this is one process-wide variable that any code may reassign. Readers see its
	 * current value rather than a compile-time copy.
	 */
	public static boolean IS_HTTPS = true;
	/**
	 * Also non-final and shared across the process, so a reassignment here changes the default
	 * that every later reader sees.
	 */
	public static boolean ENABLE_CELLULAE_DATA_DEFAULT_VALUE=false;


}
