/*
 * Looks up profile details for one chat user on the app's shared thread pool and caches each
 * result as an ImContact. The request fields are serialized to JSON, DES-encrypted into a single
 * form parameter and posted as GBK. The reply's OAInterEncrypt field is then decrypted and parsed
 * into a user list. execute returns at once, and any failure is only printed.
 */
package app.telvivel.netty;

import app.App;
import app.HttpApi.HttpApi;
import app.bean.ChatUser;
import app.bean.ChatUsers;
import app.ixvoVo.OSCache;
import app.utils.DESUtils;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.ImContact;
import app.telvivel.comment.ChatInit;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class GetUserInfo {

	private String imUsername;

	/**
	 * The pool belongs to App and is not shut down here.
	 */
	private ExecutorService pools;

	public GetUserInfo(String imUsername) {
		pools = App.getInstance().gettPools();
		this.imUsername = imUsername;
	}

	public void execute() {
		pools.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty name means no request is sent.
					if (StringUtils.isNullOrEmpty(imUsername)) {
						return;
					}
					LogManagerControl.ShowLog("获取个人信息--调用经纪人批量详情接口", "");
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("SoufunNames", StringUtils.deleteMH(imUsername));
					map.put("username", "demo_user");
					map.put("pwd", "YOUR_PASSWORD");
					map.put("token", App.getInstance().token);
					map.put("resourceId", App.getInstance().getUserInfo().getData().getId() + "");
					String jsonData = new Gson().toJson(map);
					Map<String, String> encryptMap = new HashMap<String, String>();
					try {
						// If encryption fails, the failure is only printed and the request is
						// still posted with an empty parameter map.
						String encryptData = DESUtils.encrypt(jsonData, "YOUR_DES_KEY");
						encryptMap.put("OAInterEncryptPara", encryptData);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					String result = HttpApi.postRequestByGBK("https://oajk.example/platform/app/im/UserDetailsAct.do?method=getLotUserDetail", encryptMap);
					JSONObject jsonObject = new JSONObject(result);
					// getString throws when the field is missing, which ends the task through the
					// outer catch.
					String oaInterEncrypt = jsonObject.getString("OAInterEncrypt");
					String result_login = DESUtils.decrypt(oaInterEncrypt, "YOUR_DES_KEY");
					ChatUsers chatUsers = new Gson().fromJson(result_login, ChatUsers.class);
					for (int i = 0; i < chatUsers.getData().size(); i++) {
						ImContact imContact = new ImContact();
						ChatUser user = chatUsers.getData().get(i);
						imContact.userid = user.SoufunId;
						imContact.username = user.SoufunName;
						imContact.logourl = user.LogoUrl;
						imContact.city = user.CityName;
						imContact.truename = user.TrueName;
						imContact.nickname = user.TrueName;
						// The cache key joins the ChatInit prefix with the user name, and the
						// avatar URL is handed to IconUtils before the contact is cached.
						imContact.imusername = ChatInit.getQianZhui() + user.SoufunName;
						IconUtils.setImageCache(imContact.logourl);
						OSCache.getOSCacheInstance().setChatContactCache(imContact.imusername, imContact);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
