/*
 * Connects the YSDK to the ChannelSdk hooks: init registers crash and anti-addiction listeners,
 * login runs the SDK's UI login and turns its result into a UserInfo plus a saved BackInfo, pay
 * starts a recharge and maps its notification onto the caller's callback, and exit asks for
 * confirmation. The pay state fields mXgPayInfo, rechargeStarted and payNotified are shared
 * between pay, clearPendingPay and onResume. onResume can then call ysdkBack when the user comes
 * back from a recharge that sent no notification. Activity results are passed on to the SDK.
 */
package com.talleno.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.login.IYsdkLoginCallback;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.talleno.sdk.common.bean.BackInfo;
import com.talleno.sdk.common.bean.UserInfo;
import com.talleno.sdk.common.bean.XgPayInfo;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.interfaces.XgExitCallback;
import com.talleno.sdk.server.ChannelManager;
import com.talleno.sdk.server.ChannelSdk;
import com.talleno.sdk.utils.XgLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class YingyingbaoChannel extends ChannelSdk{

	/**
	 * Pay info of the latest pay call; cleared by clearPendingPay or by the onResume fallback.
	 */
	private XgPayInfo mXgPayInfo;

	@Override
	public void init(Activity activity, final XgCallback callback) {
		// The SDK is set up before the listeners are registered, and success is reported at once
		// without waiting for any SDK result.
		YSDKApi.init();
		//分发Bugly监听
		YSDKApi.setBuglyListener(buglyListener);
		//注册防沉迷监听器,处理防沉迷相关回调
		YSDKApi.setAntiAddictListener(mAntiAddictListener);
		callback.onSuccess("");
	}

	@Override
	public void login(Activity activity, final XgCallback<UserInfo> callback) {
		// Auto-login is on and the anti-addiction flow runs with the SDK's own dialogs, so SDK
		// screens may appear before login completes.
		YsdkLoginConfig ysdkLoginConfig = new YsdkLoginConfig.Builder()
		        //配置自动登录
		        .configYsdkAutoLogin(true)
		        //不跳过防沉迷流程
		        .configSkipYsdkAntiAddiction(false)
		        //由SDK显示防沉迷需要的UI
		        .configYsdkAntiAddictionDialog(true)
		        .create();

		YSDKApi.loginWithUi(ysdkLoginConfig, new IYsdkLoginCallback() {
			// ysdk登陆完成回调
			@Override
			public void onYsdkLoginSuccess(UserLoginRet ret, IYsdkLoginController iYsdkLoginController) {
				// Only flag 0 counts as success; any other flag goes to onFailure with the flag
				// value in the message.
				if(ret.flag==0){
					String openId=ret.open_id;
					String paytoken=ret.getPayToken();
					String pf=ret.pf;
					String pfkey=ret.pf_key;
					String accesstoken=ret.getAccessToken();
					int platform=ret.platform;
					UserInfo userInfo = new UserInfo();
					userInfo.setToken(accesstoken);
					userInfo.setUserId(openId);
					Map<String, Object> map=new HashMap<String, Object>();
					// Platform 1 gives type "1" and platform 2 gives type "0"; any other value
					// leaves the map empty, so readers of extend must allow a missing "type".
					if(platform==1){
						map.put("type", "1");
					}else if(platform==2){
						map.put("type", "0");
					}
					userInfo.setExtend(map);
					XgLog.d("userInfo : "+map.toString());
					YSDKApi.setAntiAddictGameStart();
					callback.onSuccess(userInfo);

					BackInfo backInfo=new BackInfo();
					backInfo.setExtend("");
					backInfo.setOrderid("");
					backInfo.setOpenkey(accesstoken);
					backInfo.setOppid(openId);
					// Same platform mapping as the extend map; type stays unset for other
					// platforms.
					if(platform==1){
						backInfo.setType("1");
					}else if(platform==2){
						backInfo.setType("0");
					}
					backInfo.setPay_token(paytoken);
					backInfo.setPf(pf);
					backInfo.setPfkey(pfkey);
					Gson gson=new GsonBuilder().disableHtmlEscaping().create();
					// The JSON goes under key "backInfo" in a private prefs file of the same name;
					// commit writes synchronously and replaces the previous login's values.
					SharedPreferences sharedPreferences=activity.getSharedPreferences("backInfo", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor=sharedPreferences.edit();
					editor.putString("backInfo", gson.toJson(backInfo));
					editor.commit();
					YSDKApi.setAntiAddictGameStart();
					// Tells the SDK the game side has finished login, after the caller's callback
					// and after BackInfo is saved.
					iYsdkLoginController.onGameLoginSuccess();
				}else {
					callback.onFailure("YSDK登录失败ret.flag= "+ret.flag );
				}
			}

			// ysdk登陆失败回调
			@Override
			public boolean onYsdkLoginFail(UserLoginRet ret) {
				return false;
			}

			// ysdk被踢下线回调
			@Override
			public void onYsdkLoginKickOut(UserLoginRet ret) {
				// A kick-out reaches the game through the same logout callback that logout() uses.
				getLogoutCallback().onSuccess("");
			}

			// ysdk关闭登录页面回调
			@Override
			public void onYsdkLoginUiClose(UserLoginRet ret) {
				
			}

			// 登录限制回调
			@Override
			public void onAntiAddictionLoginLimit(AntiAddictRet ret) {

			}

			// 时间限制回调
			@Override
			public void onAntiAddictionTimeLimit(AntiAddictRet ret) {

			}
		});
		
	}

	@Override
	public void logout(Activity activity) {
		YSDKApi.logout();
		getLogoutCallback().onSuccess("");
	}

	@Override
	public void pay(final Activity activity, final XgPayInfo xgPayInfo, final XgCallback callback) {
		mXgPayInfo=xgPayInfo;
		// A zero or negative payment skips the SDK and calls ysdkBack at once; rechargeStarted
		// stays false, so onResume will not repeat it.
		if(xgPayInfo.getPayment()<=0){
			ChannelManager.getInstance().ysdkBack(activity, xgPayInfo);
		}else{
			// Set before the recharge opens, so onResume can tell that the user left for the pay
			// screen.
			rechargeStarted=true;
			YSDKApi.recharge("1", String.valueOf(xgPayInfo.getPayment()/10), false, "".getBytes(),
					xgPayInfo.getExtend(), new PayListener() {
						@Override
						public void OnPayNotify(PayRet payRet) {
							// Marks that a notification arrived, so onResume will not call
							// ysdkBack for this recharge.
							payNotified=true;
							XgLog.d("payret ret = "+payRet.ret);
							// ret 0 carries a payState to act on, and ret 1 carries an error flag.
							if(payRet.ret==0){
								switch (payRet.payState) {
									// 支付取消
									case 1:
										XgLog.d(payRet.toString());
										callback.onFailure("用户取消支付!");
										clearPendingPay();
										break;
									// 支付成功
									case 0:
										XgLog.d("ysdk pay success");
										callback.onSuccess(null);
										// Only the success state calls ysdkBack, and it does so
										// after the caller's onSuccess.
										ChannelManager.getInstance().ysdkBack(activity, xgPayInfo);
										clearPendingPay();
										break;
									// 支付异常
									case 2:
										callback.onFailure("支付异常："+payRet.toString());
										clearPendingPay();
										break;
									// 支付结果未知
									case -1:
										XgLog.d(payRet.toString());
										callback.onFailure("用户支付结果未知，建议查询余额!");
										clearPendingPay();
										break;
									default:
										clearPendingPay();
										break;
								}
							}else if(payRet.ret==1){
								switch (payRet.flag) {
									// 用户取消支付
									case 4001:
										XgLog.d(payRet.toString());
										callback.onFailure("支付失败，用户取消支付!");
										clearPendingPay();
										break;
									// 参数错误
									case 4002:
										XgLog.d(payRet.toString());
										callback.onFailure("支付失败，参数错误!");
										clearPendingPay();
										break;
									// 登录态过期
									case 3100:
										XgLog.d(payRet.toString());
										callback.onFailure("登陆态过期，请重新登陆!");
										// The Toast is posted through runOnUiThread so it is shown
										// on the UI thread, whichever thread delivers the
										// notification.
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Toast.makeText(activity, "登录态过期无法充值,请重新登录!", Toast.LENGTH_LONG).show();
											}
										});
										//登陆过期，需要游戏重新拉起登陆界面。
										clearPendingPay();
										break;
									default:
										XgLog.d(payRet.toString());
										callback.onFailure("支付异常!");
										clearPendingPay();
										break;
								}
							}
						}
					});
		}
	}

	/**
	 * Resets all three pay fields, so the next pay starts fresh and onResume has nothing to
	 * report.
	 */
	private void clearPendingPay(){
		payNotified=false;
		mXgPayInfo=null;
		rechargeStarted=false;
	}

	private BuglyListener buglyListener=new BuglyListener() {
		
		@Override
		public String OnCrashExtMessageNotify() {
			// The extra crash message carries the time the crash is reported; the SimpleDateFormat
			// is made per call rather than shared.
			Date nowTime = new Date();  
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
            String crashingTime = format.format(nowTime);  
			return ("new Upload extra crashing message for bugly on "+crashingTime); 
		}
		
		@Override
		public byte[] OnCrashExtDataNotify() {
			// No extra binary data is attached to crash reports.
			return null;
		}
	};
	
	private AntiAddictListener mAntiAddictListener = new AntiAddictListener() {

		// 时间限制回调
		@Override
		public void onTimeLimitNotify(AntiAddictRet ret) {
			// The result code is always logged; the rule family is read only when ret is 0.
			XgLog.d("antiAddict = " + ret.ret);
			if (ret.ret == 0) {
				XgLog.d("antiAddict ruleFamily = " + ret.ruleFamily);
				String ruleString = ret.ruleFamily;

				// The rule family is matched against the names in the case labels; names not
				// listed fall through without action.
				switch (ruleString) {
				case "xg_work_noplay":// 工作日不能登陆

					break;

				case "xg_alltime_noplaytime": // 当前时间不能登陆的规则

					break;

				case "xg_work_tip":// 工作日时间超过限制上限

					break;

				case "xg_holiday_noplay":// 休假日时间不能登陆

					break;
				case "xg_holiday_tip": // 休假日时间超过限制上限

					break;
				case "xg_guset": // 获取防沉迷信息失败

					break;
				}
			}
		}

		// 登录限制回调
		@Override
		public void onLoginLimitNotify(AntiAddictRet ret) {
			// Login-limit notices are logged and matched the same way as time-limit ones.
			XgLog.d("antiAddict ret= " + ret.ret);
			if (ret.ret == 0) {
				XgLog.d("antiAddict ruleFamily = " + ret.ruleFamily);
				String ruleString = ret.ruleFamily;

				switch (ruleString) {
				case "xg_work_noplay":// 工作日不能登陆

					break;

				case "xg_alltime_noplaytime": // 当前时间不能登陆的规则

					break;

				case "xg_work_tip":// 工作日时间超过限制上限

					break;

				case "xg_holiday_noplay":// 休假日时间不能登陆

					break;
				case "xg_holiday_tip": // 休假日时间超过限制上限

					break;
				case "xg_guset": // 获取防沉迷信息失败

					break;
				}
			}
		}
	};

	@Override
	public void exit(Activity activity, final XgExitCallback callback) {
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setTitle("退出游戏");
		builder.setMessage("你确定退出游戏吗？");
		builder.setPositiveButton("确定退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Anti-addiction play time is ended before the game's onExit, then System.exit(0)
				// ends the process.
				YSDKApi.setAntiAddictGameEnd();
				callback.onExit();
				System.exit(0);
			}
		});
		builder.setNeutralButton("暂不退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The neutral button only reports a cancel to the caller.
				callback.onCancel();
			}
		});

		builder.show();
	}

	/**
	 * True from the start of a positive-amount recharge until clearPendingPay or the onResume
	 * fallback resets it.
	 */
	private boolean rechargeStarted=false;
	/**
	 * True once the SDK has sent a pay notification for the current recharge.
	 */
	private boolean payNotified=false;

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		// Example: the user opens the pay screen (rechargeStarted true) and returns with no
		// notification (payNotified false). ysdkBack then runs once with the stored info, and
		// clearing the two fields stops it from running again on later resumes.
		if(mXgPayInfo!=null&&rechargeStarted&&!payNotified){
			ChannelManager.getInstance().ysdkBack(activity, mXgPayInfo);
			rechargeStarted=false;
			mXgPayInfo=null;
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		super.onActivityResult(activity, requestCode, resultCode, data);
		XgLog.d("ysdk requestCode : "+requestCode);
		// Each result is passed to the SDK after the super call, so the SDK receives results from
		// activities it started.
		YSDKApi.onActivityResult(requestCode, resultCode, data);
	}
}
