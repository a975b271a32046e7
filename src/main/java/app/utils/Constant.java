/*
 * Holds shared constants for the client: flags, a page size, service base URLs and relative paths,
 * chat command names with their reply names, upload type codes, the QR-code login step URLs and
 * the image tag for the edit pane. As interface fields they are implicitly public static final,
 * and being literals they are compile-time constants that referencing classes inline.
 */
package app.utils;

public interface Constant {
	boolean deault = false ;

	String APP_CODE = "YOUR_APP_CODE";

	String version = "2.5.0";
	boolean IsDebug = true;
	String CONNECTION_FAIL = "CONNECTION_FAIL";

	int PAGE_SIZE=20;
	String URL_NEW_LOGIN = "https://login.company.example/platform/";
	/**
	 * These values are relative paths with no scheme or host.
	 */
	String NATIVE_LOGIN = "app/login/OAAuthAct.do";
	String GET_SECRET_KEY = "app/login/appGetSecretKeyAct.do?method=getSecretKeyByUsername";
	String VERFIY_WITH_TEMP_TOKEN = "app/login/OAAuthAct.do?method=verifyDynamicpwdWithTempToken";

	String REQUEST_USERNAME = "YOUR_REQUEST_USERNAME";
	String REQUEST_PWD = "YOUR_REQUEST_PASSWORD";

	String PETFINET_TYPE = "https://gateway.company.example/platform/";

	String GETUSERINFO = "app/login/appLoginAct.do";


	/**
	 * URL_CHAT_HOST has no trailing slash, and both chat paths start with one.
	 */
	String URL_CHAT_HOST = "http://chat.company.example";
	String URL_CHAT_DIAODU_PATH = "/HttpConnection";
	String URL_CHAT_OTHER_PATH = "/ClientInterface";
	String PETFINET_TYPE_CHAT = "https://gateway.company.example/platform/";
	String LOTUSERDETAIL = "app/im/UserDetailsAct.do?method=getLotUserDetail";

	String QUERYMEMBER = "app/im/UserDetailsAct.do?method=fuzzyQuery";

	String REQUEST_USERNAME_CHAT = "YOUR_CHAT_USERNAME";

	String REQUEST_PWD_CHAT = "YOUR_CHAT_PASSWORD";

	String REQUEST_UPDATE = "https://gateway.company.example/platform/app/appCheckUpdateAct.do";

	String URL_CHAT_PARSE_URL = "http://chat.company.example/OpenInterface";

	/**
	 * Each request name pairs with a reply name that adds the suffix _ret, for example getbuddyV3
	 * and getbuddyV3_ret; deletegroup has only a reply constant.
	 */
	String COMMAND_GETBUDDY = "getbuddyV3";
	String COMMAND_GETBUDDY_RET = "getbuddyV3_ret";

	String COMMAND_ADDBUDDY = "addbuddy";
	String COMMAND_ADDBUDDY_RET = "addbuddy_ret";

	String COMMAND_DELETEBUDDY = "deletebuddy";
	String COMMAND_DELETEBUDDY_RET = "deletebuddy_ret";

	String COMMAND_MOVETOTEAM = "movetoteam";
	String COMMAND_MOVETOTEAM_RET = "movetoteam_ret";

	String COMMAND_GETGROUPLIST = "getgrouplist";
	String COMMAND_GETGROUPLIST_RET = "getgrouplist_ret";


	String COMMAND_BATCHINVITECREATE = "batchInviteCreate";
	String COMMAND_BATCHINVITECREATE_RET = "batchInviteCreate_ret";

	String COMMAND_BATCHINVITE = "batchInvite";
	String COMMAND_BATCHINVITE_RET = "batchInvite_ret";

	String COMMAND_KICK = "kick";
	String COMMAND_KICK_RET = "kick_ret";

	String COMMAND_BATCHKICK = "batchkick";
	String COMMAND_BATCHKICK_RET = "batchkick_ret";

	String COMMAND_EXITGROUP = "exitgroup";
	String COMMAND_EXITGROUP_RET = "exitgroup_ret";

	String COMMAND_DELETEGROUP_RET = "deletegroup_ret";

	String COMMAND_MODIFYGROUP = "modifygroup";
	String COMMAND_MODIFYGROUP_RET = "modifygroup_ret";

	String COMMAND_GETGROUPINFO = "getgroupinfoV2";
	String COMMAND_GETGROUPINFO_RET = "getgroupinfoV2_ret";

	String COMMAND_GETHISTORYMESSAGE = "getallbytime";
	String COMMAND_GETHISTORYMESSAGE_RET = "getallbytime_ret";

	String COMMAND_getgroupuserlistpaging = "getgroupuserlistpaging";
	String COMMAND_getgroupuserlistpaging_RET = "getgroupuserlistpaging_ret";

	String COMMAND_GROUPUSERLIST = "getgroupuserlist";
	String COMMAND_GROUPUSERLIST_RET = "getgroupuserlist_ret";
	String COMMONT_RE_CALL = "chat_recall";
	String COMMONT_RE_CALL_RET = "chat_recall_ret";


	String COMMONT_GROUP_RE_CALL = "group_recall";
	String COMMONT_GROUP_RE_CALL_RET = "group_recall_ret";


	/**
	 * Each message type has a one-to-one form and a group form, and the group form is the same
	 * name with group_ in front, for example voice and group_voice.
	 */
	String COMMAND_CHAT = "chat";
	String COMMAND_CHAT_GROUP = "group_chat";
	String COMMAND_IMG = "img";
	String COMMAND_IMG_GROUP = "group_img";
	String COMMAND_VOICE = "voice";
	String COMMAND_VOICE_GROUP = "group_voice";
	String COMMAND_VIDEO = "video";
	String COMMAND_VIDEO_GROUP = "group_video";
	String COMMAND_Doc = "file";
	String COMMAND_Doc_GROUP = "group_file";



	/**
	 * Pictures and voice share upload code 1, video uses 2 and files use 3.
	 */
	int UPLOAD_PIC_VOICE = 1;
	int UPLOAD_VIDEO = 2;
	int UPLOAD_FILE = 3;



	/**
	 * Step 1 is a complete URL, while steps 2 to 5 end in a parameter name with an empty value, so
	 * a uuid or parameter string has to be appended.
	 */
	String QrCode1Step = "https://login.company.example/platform/login/TwoDimensionLoginAct.do?from=im&method=getUuid";

	String QrCode2Step = "http://portal.company.example/v2/login/loginAct.do?method=toLoginIndex&twoDimensionUuid=";
	String QrCode3Step = "https://login.company.example/platform/login/TwoDimensionLoginAct.do?method=longConnection&twoDimensionUuid=";
	String QrCode4Step = "https://login.company.example/platform/login/TwoDimensionLoginAct.do?method=confirmConnection&twoDimensionUuid=";
	String QrCode5Step = "https://login.company.example/platform/login/TwoDimensionLoginAct.do?method=getMessageByDimensionUuid&param=";


	/**
	 * This exact string is the text under an image icon in the edit pane, and EditJTexpPaneUtils
	 * matches it when a deleted '>' might close an image.
	 */
	String JTEXTPANE_IMAGE_TAG = "<image>";


	/**
	 * Starts with a slash and ends in an open parameter, since CHECK_USE_OA_BASE has no trailing
	 * slash.
	 */
	String CHECK_USE_OA_PATH = "/platform/app/im/UserDetailsAct.do?method=insertOrUpdateIsLimit&OAInterEncryptPara=";
	String CHECK_USE_OA_BASE = "https://gateway.company.example";

}
