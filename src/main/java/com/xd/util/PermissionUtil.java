/*
 * Checks, requests and follows up Android runtime permissions for the Unity activity in
 * UnityPlayer.currentActivity, covering storage, accounts, audio, camera, location and phone
 * state. A RequestPermissions* call reports an already granted permission to the static listener
 * at once. Otherwise it shows a rationale dialog whose button issues the system request under that
 * permission's request code. A result passed into onRequestPermissionsResult is forwarded when
 * granted. When refused, a per-permission flag in SharedPreferences chooses between one more
 * rationale-and-retry and a final confirm dialog built by dealNotRemind, and all dialogs are built
 * on the main thread.
 */
package com.xd.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionUtil {

	/**
	 * Values returned by GetPermissionState: 1 means granted, 2 means refused while the system
	 * still advises a rationale, and 3 means refused with no rationale advised.
	 */
	private static int PERMISSIONS_STATE_OK = 1;
	private static int PERMISSIONS_STATE_CANCEL = 2;
	private static int PERMISSIONS_STATE_DONTASK = 3;

	/**
	 * Each request code ties one permission to its case in onRequestPermissionsResult, so the six
	 * values must stay distinct. A code outside them does nothing there.
	 */
	private  static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 234;
	private  static final int REQUEST_CODE_ASK_PERMISSIONS_AUDIO = 456;
	private  static final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 123;
	private  static final int REQUEST_CODE_ASK_PERMISSIONS_LOCATION = 789;
	private  static final int REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE = 678;
	private  static final int REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT = 345;

	/**
	 * Dialog labels: confirmStr is the positive button of every dialog, cancelStr is only the
	 * negative button of showConfirm, and titleStr is the title of every dialog this class opens.
	 */
	private static String confirmStr =  "확인";
	private static String cancelStr =  "취소";
	private static String titleStr =  "알림";

	/**
	 * Each permission has a prompt and an Add suffix. The prompt joined with its suffix forms the
	 * rationale text, and the prompt joined with gotoSettingStr forms the text shown after a
	 * repeated refusal.
	 */
	private static String openLocationStr =  "라그나로크M이 이\u00a0기기의\u00a0위치\u00a0액세스 권한을 요청합니다: ";
	private static String openLocationStrAdd =  "이 권한은 원활한 플레이 환경을 제공하기 위해 활용됩니다.";
	private static String openCameraStr =  "라그나로크M이\u00a0사진과\u00a0동영상\u00a0찍기 권한을 요청합니다: ";
	private static String openCameraStrAdd =  "이 권한은 원활한 플레이 환경을 제공하기 위해 활용됩니다.";
	private static String openStorageStr =  "라그나로크M이 기기\u00a0사진,\u00a0미디어,\u00a0파일\u00a0사용 권한을 요청합니다: ";
	private static String openStorageStrAdd =  "이 권한은 원활한 플레이 환경을 제공하기 위해 활용됩니다.";
	private static String openAudioStr =  "라그나로크M이 오디오\u00a0녹음 권한을 요청합니다: ";
	private static String openAudioStrAdd =  "이 권한은 원활한 플레이 환경을 제공하기 위해 활용됩니다.";
	private static String openPhoneStateStr =  "라그나로크M이 전화 발신 및 통화 설정 권한을 요청합니다: ";
	private static String openPhoneStateStrAdd =  "이 권한은 원활한 플레이 환경을 제공하기 위해 활용됩니다.";
	private static String openAccountStr =  "라그나로크M의 다음 작업을 허용하시겠습니까? 주소록 액세스";
	private static String openAccountStrAdd =  "권한 요청 거부 시, 게임 서비스 이용이 제한 됩니다.";
	private static String gotoSettingStr =  "권한 요청 거부 시, 게임 서비스 이용에 제한이 발생할 수 있습니다. [설정] > [애플리케이션] > [앱정보] 에서 권한 설정을 허용해주세요!";

	/**
	 * Receives granted results and the confirm choice of dealNotRemind. While it is null those
	 * reports are dropped, but dialogs and system requests still run.
	 */
	public static PermissionUtilListener permissionUtilListener = null;

	/**
	 * Replaces any earlier listener; the field is static, so one listener serves every caller in
	 * the process.
	 */
	public static void initListener(PermissionUtilListener listener)
	{
		permissionUtilListener = listener;
	}

	/**
	 * Combines the grant check with shouldShowRequestPermissionRationale. Granted gives 1; not
	 * granted with a rationale advised gives 2; not granted with none advised gives 3. The system
	 * also advises no rationale for a permission never requested before, so that case returns 3 as
	 * well.
	 */
	public static int GetPermissionState(String permission)
	{
		int grantResult = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission);
		if (grantResult != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission)) {
				return PERMISSIONS_STATE_DONTASK;
			}
			return PERMISSIONS_STATE_CANCEL;
		}
		return PERMISSIONS_STATE_OK;
	}

	/**
	 * Asks the system for one permission on the current Unity activity. The answer comes back
	 * asynchronously with the same requestCode, so the code should be one handled in
	 * onRequestPermissionsResult.
	 */
	public static void RequestPermissions(String permission, int requestCode)
	{
		ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, requestCode);
	}


	//判断是否具有权限
	public static boolean hasPermission(String permissionName) {
		// Below API 23 permissions are granted at install time, so there is nothing to check at
		// run time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		// Unlike GetPermissionState, this yields only granted or not and ignores the rationale
		// state.
		int result = UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permissionName);
		return result == PackageManager.PERMISSION_GRANTED;
	}


	//处理权限申请结果：授权则通知监听，被拒绝则弹框提示用户
	public static void onRequestPermissionsResult(int requestCode, String permission, int grantResult, boolean pass) {
		// Every case follows three paths. A granted result goes to the listener with the caller's
		// pass value. A first refusal stores the flag and shows a rationale whose button requests
		// again with the same code. A refusal after the flag is stored goes to dealNotRemind.
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS_STORAGE:
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					if(permissionUtilListener!=null)
						permissionUtilListener.onRequestPermissionsResult(requestCode, permission, grantResult, pass);
				} else {
					// The flag is read under this case's fixed permission name, not the permission
					// argument, so the stored state belongs to the case.
					if (GetRefusedInfo(Manifest.permission.READ_EXTERNAL_STORAGE)){
						dealNotRemind(titleStr, openStorageStr+gotoSettingStr, requestCode, permission, grantResult, pass);
					}else{
						// Storing the flag before the dialog opens means a refusal of the retry
						// finds it set and takes the dealNotRemind branch. Nothing in this class
						// sets a flag back to false, so every later refusal of this permission
						// goes there too.
						SetRefusedInfo(Manifest.permission.READ_EXTERNAL_STORAGE);
						// Example: first storage refusal stores the flag and posts this dialog.
						// Pressing confirm re-requests with code 234. A second refusal finds the
						// flag and shows the confirm dialog with the settings text.
						showMessage(titleStr, openStorageStr+openStorageStrAdd, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RequestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
							}
						});
					}
				}
				break;
			// Same flow as storage, with the flag and retry keyed on GET_ACCOUNTS.
			case REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT:
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					if(permissionUtilListener!=null)
						permissionUtilListener.onRequestPermissionsResult(requestCode, permission, grantResult, pass);
				} else {
					if (GetRefusedInfo(Manifest.permission.GET_ACCOUNTS)){
						dealNotRemind(titleStr, openAccountStr+gotoSettingStr, requestCode, permission, grantResult, pass);
					}else{
						SetRefusedInfo(Manifest.permission.GET_ACCOUNTS);
						showMessage(titleStr, openAccountStr+openAccountStrAdd, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RequestPermissions(Manifest.permission.GET_ACCOUNTS,REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT);
							}
						});
					}
				}
				break;
			// Same flow, keyed on RECORD_AUDIO with code 456.
			case REQUEST_CODE_ASK_PERMISSIONS_AUDIO:
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					if(permissionUtilListener!=null)
						permissionUtilListener.onRequestPermissionsResult(requestCode, permission,grantResult,pass);
				} else {
					if (GetRefusedInfo(Manifest.permission.RECORD_AUDIO)){
						dealNotRemind(titleStr, openAudioStr+gotoSettingStr, requestCode, permission, grantResult, pass);
					}else{
						SetRefusedInfo(Manifest.permission.RECORD_AUDIO);
						showMessage(titleStr, openAudioStr+openAudioStrAdd, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RequestPermissions(Manifest.permission.RECORD_AUDIO,REQUEST_CODE_ASK_PERMISSIONS_AUDIO);
							}
						});
					}
				}
				break;
			// Same flow, keyed on CAMERA with code 123.
			case REQUEST_CODE_ASK_PERMISSIONS_CAMERA:
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					if(permissionUtilListener!=null)
						permissionUtilListener.onRequestPermissionsResult(requestCode, permission,grantResult,pass);
				} else {
					if (GetRefusedInfo(Manifest.permission.CAMERA)){
						dealNotRemind(titleStr, openCameraStr+gotoSettingStr, requestCode, permission, grantResult, pass);
					}else{
						SetRefusedInfo(Manifest.permission.CAMERA);
						showMessage(titleStr, openCameraStr+openCameraStrAdd, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RequestPermissions(Manifest.permission.CAMERA,REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
							}
						});
					}
				}
				break;
			// Same flow, keyed on ACCESS_FINE_LOCATION with code 789.
			case REQUEST_CODE_ASK_PERMISSIONS_LOCATION:
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					if(permissionUtilListener!=null)
						permissionUtilListener.onRequestPermissionsResult(requestCode, permission,grantResult,pass);
				} else {
					if (GetRefusedInfo(Manifest.permission.ACCESS_FINE_LOCATION)){
						dealNotRemind(titleStr, openLocationStr+gotoSettingStr,requestCode, permission, grantResult, pass);
					}else{
						SetRefusedInfo(Manifest.permission.ACCESS_FINE_LOCATION);
						showMessage(titleStr, openLocationStr+openLocationStrAdd, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RequestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_ASK_PERMISSIONS_LOCATION);

							}
						});
					}
				}
				break;
			// Same flow, keyed on READ_PHONE_STATE with code 678.
			case REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE:
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					if(permissionUtilListener!=null)
						permissionUtilListener.onRequestPermissionsResult(requestCode, permission,grantResult,pass);
				} else {
					if (GetRefusedInfo(Manifest.permission.READ_PHONE_STATE)){
						dealNotRemind(titleStr, openPhoneStateStr+gotoSettingStr,requestCode, permission, grantResult, pass);
					}else{
						SetRefusedInfo(Manifest.permission.READ_PHONE_STATE);
						showMessage(titleStr, openPhoneStateStr+openPhoneStateStrAdd, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RequestPermissions(Manifest.permission.READ_PHONE_STATE, REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE);

							}
						});
					}
				}
				break;
		}
	}

	public static void openSetting() {

	}

	/**
	 * Posting to a Handler on the main Looper lets any thread call this, since the dialog must be
	 * created on the UI thread. The call returns before the dialog appears. setCancelable(false)
	 * blocks back and outside taps, so the confirm button is the only way the user can dismiss it.
	 */
	public static void showMessage(final String title, final String message, final DialogInterface.OnClickListener okListener){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(UnityPlayer.currentActivity)
						.setCancelable(false)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(confirmStr, okListener)
						.create()
						.show();
			}
		});
	}

	/**
	 * Same as showMessage, but the null listener makes the button only close the dialog.
	 */
	public static void showMessageOK(final String title, final String message){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(UnityPlayer.currentActivity)
						.setCancelable(false)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(confirmStr, null)
						.create()
						.show();
			}
		});
	}

	/**
	 * Two-button variant of showMessage; each listener runs on the main thread when its button is
	 * pressed, and the dialog still cannot be dismissed any other way.
	 */
	public static void showConfirm(final String title, final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(UnityPlayer.currentActivity)
						.setCancelable(false)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(confirmStr, okListener)
						.setNegativeButton(cancelStr, cancelListener)
						.create()
						.show();
			}

		});

	}

	/**
	 * Confirm reports the original, refused grantResult to the listener with pass forced to true;
	 * cancel finishes the current activity. The incoming pass value is not used.
	 */
	public static void dealNotRemind(final String title, final String message, final int requestCode, final String permission, final int grantResult, final boolean pass)
	{
		// Returns as soon as the dialog is posted; nothing reaches the listener until the user
		// presses a button.
		showConfirm(title, message , new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(permissionUtilListener!=null)
					permissionUtilListener.onRequestPermissionsResult(requestCode, permission,grantResult,true);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UnityPlayer.currentActivity.finish();
			}
		});
	}

	/**
	 * Reads the refusal flag for this permission name from the private preferences file named by
	 * PERMISSIONTAG. A name never stored reads as false, which sends the first refusal to the
	 * rationale branch.
	 */
	public static boolean GetRefusedInfo(String permission) {

		Log.v("!!!!!!", "GetRefusedInfo");
		Log.v("!!!!!!", permission);
		SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(PERMISSIONTAG, Context.MODE_PRIVATE);
		return preferences.getBoolean(permission, false);

	}

	public static void SetRefusedInfo(String permission){

		SharedPreferences sharepreferences = UnityPlayer.currentActivity.getSharedPreferences(PERMISSIONTAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharepreferences.edit();
		editor.putBoolean(permission, true);
		// commit writes synchronously, so a GetRefusedInfo for the retry's result already sees
		// true.
		editor.commit();
	}

	/**
	 * Name of the preferences file that GetRefusedInfo and SetRefusedInfo share. As a static field
	 * it is set during class initialization, before any static method can read it.
	 */
	private static String PERMISSIONTAG = "PERMISSIONTAG";


	/**
	 * 检查相机权限
	 */
	public static boolean RequestPermissionsCamera(final boolean needDialog) {


		// When granted, the listener hears GRANTED with pass true before this returns true. States
		// 2 and 3 are treated alike: a rationale dialog is posted and false returned. The system
		// later reports the outcome for code 123, which onRequestPermissionsResult handles.
		if(GetPermissionState(Manifest.permission.CAMERA) == PERMISSIONS_STATE_OK){
			if(permissionUtilListener!=null)
				permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_CAMERA,Manifest.permission.CAMERA,PackageManager.PERMISSION_GRANTED,true);
			return true;
		}else{
			showMessage(titleStr, openCameraStr+openCameraStrAdd, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both branches end in the same system request for CAMERA with code 123.
					if (needDialog)
						ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
					else
						RequestPermissions(Manifest.permission.CAMERA,REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
				}
			});
		}
		return false;
	}


	/**
	 * 检查定位权限
	 */
	public static boolean RequestPermissionsLocation(final boolean needDialog) {
		// Same flow as RequestPermissionsCamera for ACCESS_FINE_LOCATION and code 789. A false
		// return means only that a dialog was posted, not that the user refused.
		if(GetPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSIONS_STATE_OK){
			if(permissionUtilListener!=null)
				permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,PackageManager.PERMISSION_GRANTED,true);
			return true;
		}else{
			showMessage(titleStr, openLocationStr+openLocationStrAdd, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (needDialog)
						ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS_LOCATION);
					else
						RequestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_ASK_PERMISSIONS_LOCATION);
				}
			});
		}
		return false;
	}


	/**
	 * 检查通话状态权限
	 */
	public static boolean RequestPermissionsPhoneState(final boolean needDialog) {
		// Same flow for READ_PHONE_STATE and code 678. A refusal of the later request is routed
		// through the stored flag in onRequestPermissionsResult.
		if(GetPermissionState(Manifest.permission.READ_PHONE_STATE) == PERMISSIONS_STATE_OK){
			if(permissionUtilListener!=null)
				permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE,Manifest.permission.READ_PHONE_STATE,PackageManager.PERMISSION_GRANTED,true);
			return true;
		}else{
			showMessage(titleStr, openPhoneStateStr+openPhoneStateStrAdd, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (needDialog)
						ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE);
					else
						RequestPermissions(Manifest.permission.READ_PHONE_STATE,REQUEST_CODE_ASK_PERMISSIONS_PHONE_STATE);
				}
			});
		}
		return false;
	}


	/**
	 * 检查读写文件权限
	 */
	public static boolean RequestPermissionsStorage(final boolean needDialog) {


		// Only READ_EXTERNAL_STORAGE is checked and requested here; a grant is reported with code
		// 234.
		if(GetPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSIONS_STATE_OK){
			if(permissionUtilListener!=null)
				permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,PackageManager.PERMISSION_GRANTED,true);
			return true;
		}else{
			showMessage(titleStr, openStorageStr+openStorageStrAdd, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (needDialog)
						ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
					else
						RequestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
				}
			});
		}
		return false;
	}

	/**
	 * 检查通讯录权限
	 */
	public static boolean RequestPermissionsAccount(final boolean needDialog) {


		// The listener is called synchronously before true is returned, so any request it starts
		// runs inside this call.
		if(GetPermissionState(Manifest.permission.GET_ACCOUNTS) == PERMISSIONS_STATE_OK){
			if(permissionUtilListener!=null)
				permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT,Manifest.permission.GET_ACCOUNTS,PackageManager.PERMISSION_GRANTED,true);
			return true;
		}else{
			showMessage(titleStr, openAccountStr+openAccountStrAdd, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (needDialog)
						ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT);
					else
						RequestPermissions(Manifest.permission.GET_ACCOUNTS,REQUEST_CODE_ASK_PERMISSIONS_ACCOUNT);
				}
			});
		}
		return false;
	}

	/**
	 * 检查录音权限
	 */
	public static boolean RequestPermissionsAudio(final boolean needDialog) {


		// Same flow for RECORD_AUDIO and code 456. A false return means only that a dialog was
		// posted.
		if(GetPermissionState(Manifest.permission.RECORD_AUDIO) == PERMISSIONS_STATE_OK){
			if(permissionUtilListener!=null)
				permissionUtilListener.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_AUDIO,Manifest.permission.RECORD_AUDIO,PackageManager.PERMISSION_GRANTED,true);
			return true;
		}else{
			showMessage(titleStr, openAudioStr+openAudioStrAdd, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (needDialog)
						ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_PERMISSIONS_AUDIO);
					else
						RequestPermissions(Manifest.permission.RECORD_AUDIO,REQUEST_CODE_ASK_PERMISSIONS_AUDIO);
				}
			});
		}


		return false;
	}

}
