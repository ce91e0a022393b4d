/*
 * Shows the main dashboard screen and keeps it up to date. On create and on every restart it
 * fetches dashboard data, then builds two lists from the response: _Dashbord holds role-dependent
 * action tiles and _Info holds status rows. DashbotdListadtp shows the tiles first and the status
 * rows after them, in one ListView. Tapping a web tile first requests an auto-login key and then
 * opens a server page in the browser. A side drawer offers fixed menu entries, and results
 * returned under SETTING_ACT either close this screen or relaunch it.
 */
package jp.co.velbevan.safetylink;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import jp.co.velbevan.safetylink.WebAPI.AnswerAPI;
import jp.co.velbevan.safetylink.WebAPI.AnswerListAPI;
import jp.co.velbevan.safetylink.WebAPI.AutologinKeyAPI;
import jp.co.velbevan.safetylink.WebAPI.DashboardAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.AnswerData;
import jp.co.velbevan.safetylink.model.AnswerListData;
import jp.co.velbevan.safetylink.model.DashbordData;
import jp.co.velbevan.safetylink.util.LocaleHelper;

import org.json.JSONObject;

//ダッシュボード
public class Dashbord extends BaseActivity {

	/**
	 * Last dashboard response. Status rows read their message title, send time, answer flags and
	 * registration fields from it when drawn, so it is assigned before the adapter is attached.
	 */
	private DashbordData _data = null;
	/**
	 * Ordered tile keys, where list position i shows and handles entry i. It always starts with
	 * "answer" and stays null until the first fetch completes.
	 */
	private ArrayList<String> _Dashbord = null;
	/**
	 * Status rows drawn after the tiles. A list position p maps to index p - _Dashbord.size().
	 */
	private ArrayList<InfoData> _Info = null;
	/**
	 * Banner shown while notifications are disabled. It is looked up in onCreate because onResume,
	 * which runs afterwards, dereferences it.
	 */
	private LinearLayout permissionWarning;
	private View permissionWarningLine;

	/**
	 * The dashboard fetch starts first, but the main list is filled only when its callback runs.
	 * The side-menu list is attached here right away, independent of the fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//レイアウト設定
		setContentView(R.layout.activity_dashbord);
		
		//ダッシュボード情報取得
		getDashbordData();

		//メニューボタン
		findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawer is looked up on each click and opened from the left edge.
				DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				mDrawer.openDrawer(Gravity.LEFT);
			}
		});

		//名簿ボタン
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Dashbord.this,Search.class);
				startActivity(intent);
			}
		});

		//一覧セットアップ
		ListView listView = (ListView) findViewById(R.id.menulistView);
		MenuListadtp adp = new MenuListadtp(Dashbord.this);
		listView.setAdapter(adp);

		//メニュー選択
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Positions follow the order of MenuListadtp's List array and its icon switch, so
				// all three must stay aligned when entries are added or reordered.
				switch (position) {
				case 0:			//回答
					Intent intent = new Intent(Dashbord.this,AnswerList.class);
					// AnswerList and Setting are started with SETTING_ACT, so a logout or
					// language-change result from them reaches onActivityResult. Contact and the
					// browser intents expect no result.
					startActivityForResult(intent,SETTING_ACT);
					break;
				case 1:			//設定
					intent = new Intent(Dashbord.this,Setting.class);
					startActivityForResult(intent,SETTING_ACT);
					break;
				case 2:			//ユーザー
					intent = new Intent(Dashbord.this,Contact.class);
					startActivity(intent);
					break;
				case 3:			//ヘルプ
					Uri uri = Uri.parse(getString(R.string.help_url));
					intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;
				case 4:			//スタッフページを開く
					// Opens the base server address held by Common, with no login key appended.
					uri = Uri.parse(Common.shaerdInstance().GetServer());
					intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;
				case 5:			//Googleパーソンファインダーを開く
					uri = Uri.parse("https://google.org/personfinder/japan");
					intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		});

		// POST_NOTIFICATIONSパーミッションチェックの警告対応
		permissionWarning = (LinearLayout)findViewById(R.id.permission_warning);
		// Spacer line that is hidden and shown together with the banner.
		permissionWarningLine = findViewById(R.id.permission_warning_line_space);
		// PUSH通知があった場合には、回答一覧へ遷移
		if (Common.shaerdInstance().PushReportID != -1) {
			// A PushReportID other than -1 means a push notification is pending, so the answer
			// list opens at once. It also uses SETTING_ACT, so its results are handled the same
			// way as a menu tap.
			startActivityForResult(new Intent(this, AnswerList.class), SETTING_ACT);
		}
	}

	// 画面がレジュームになった時に呼ばれる
	@Override
	public void onResume() {
		// Notification permission can change in system settings while this screen is in the
		// background, so it is checked again on every resume.
		super.onResume();
		// POST_NOTIFICATIONSパーミッションチェックの警告対応
		warningPermissionPostNotification();
	}

	private void warningPermissionPostNotification() {
		// 通知が許可されている場合は警告を非表示
		if (NotificationManagerCompat.from(this).areNotificationsEnabled() ) {
			// The banner and its spacer always share one visibility.
			permissionWarning.setVisibility(View.GONE);
			permissionWarningLine.setVisibility(View.GONE);
		} else {
			permissionWarning.setVisibility(View.VISIBLE);
			permissionWarningLine.setVisibility(View.VISIBLE);
		}
	}
	
	//アクティビティからの戻り
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		// Both branches close this dashboard. RESULT_LOGOUT means logout. RESULT_CHANGE_LANG
		// re-applies the locale, refreshes the shared settings, and relaunches this screen with its
		// own intent so the layout is built again in the new language.
		if(requestCode==SETTING_ACT && resultCode == Setting.RESULT_LOGOUT){
			//ログアウトが選択された場合
			finish();
		}else if(requestCode==SETTING_ACT && resultCode == Setting.RESULT_CHANGE_LANG){
			//言語変更
			LocaleHelper.setAppLang(MainApplication.getInstance());
			Common.shaerdInstance().refresh();
			startActivity(getIntent());
			// finish() after startActivity removes the old instance, so only the relaunched screen
			// stays on the back stack.
			finish();
		}
	}

	@Override
	public void onRestart(){
		// Fetches again when coming back from another screen, so answer status and tiles reflect
		// changes made there. onCreate covers the first start.
		super.onRestart();
		//ダッシュボード情報取得
		getDashbordData();
	}

	//BACKキー無効化
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the key-down of BACK is consumed, so back never leaves this screen. All other keys
		// and actions go to the default handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch(event.getKeyCode())
			{
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	//ダッシュボードデータ取得
	private void getDashbordData(){
		// Both the success and the failure callback return early once the activity is finishing,
		// for example after a logout or a language relaunch, so views of a closed screen are never
		// touched.
		DashboardAPI dbapi = new DashboardAPI(this);
		dbapi.GetDashbord(new DashboardAPI.DashbordListener() {
			@Override
			public void complete(DashbordData data) {

				//終了中なら何もしない
				if(isFinishing()){
					return;
				}
				
				//保持
				_data = data;

				//ダッシュボードボタン作成
				_Dashbord = new ArrayList<String>(); //初期化
				_Dashbord.add("answer");
				// "management" and "person" exclude each other, so exactly one of them follows
				// "answer".
				if(data.system_manager_flg == true || data.group_manager_flg == true)
				{
					_Dashbord.add("management");	//システム管理者が出来る事
				}else{
					_Dashbord.add("person");		//選択個人に対する操作
				}
				if(data.system_manager_flg == true || data.group_manager_flg == true || data.message_manager_flg == true)
				{
					_Dashbord.add("message");		//安否確認のメッセージが作成可能
				}
				if(data.system_manager_flg == true || data.group_manager_flg == true || data.message_manager_flg == true || data.view_manager_flg == true)
				{
					_Dashbord.add("result");		//安否確認の結果参照
				}
				if(data.system_manager_flg == true || data.group_manager_flg == true || data.view_manager_flg == true)
				{
					_Dashbord.add("bbs");		//BBS参照
				}
				if(data.system_manager_flg == true || data.introduction_se_flg == true)
				{
					_Dashbord.add("setting");		//システム設定参照
				}

				//INFO作成
				InfoData adddata = new InfoData();
				_Info = new ArrayList<InfoData>(); //初期化
				//安否メッセージ
				adddata = new InfoData();
				adddata.CellType = "title";
				_Info.add(adddata);
				// An empty REPORT_ID means there is no current message, and the section becomes
				// title plus one no_message row. With a report and two family entries it has seven
				// rows: title, message, message_send, ans, ans_family, ans_family, button_ans.
				if(!data.REPORT_ID.equals("")){
					adddata = new InfoData();
					adddata.CellType = "message";
					_Info.add(adddata);
					adddata = new InfoData();
					adddata.CellType = "message_send";
					_Info.add(adddata);
					adddata = new InfoData();
					adddata.CellType = "ans";
					_Info.add(adddata);
					// Each family entry goes into Value unchanged. getView casts it to JSONObject
					// and reads NAME and ANSWER from it.
					for(int i=0; i< data.ANSWER_Family.size(); i++){
						adddata = new InfoData();
						adddata.CellType = "ans_family";
						adddata.Value = data.ANSWER_Family.get(i);
						_Info.add(adddata);
					}
					adddata = new InfoData();
					adddata.CellType = "button_ans";
					_Info.add(adddata);
				}else{
					//新規メッセージなし
					adddata = new InfoData();
					adddata.CellType = "no_message";
					_Info.add(adddata);
				}

				//JANPI回答
				if(Common.shaerdInstance().Twitter == true || Common.shaerdInstance().Janpi == true){
					adddata = new InfoData();
					adddata.CellType = "j_title";
					_Info.add(adddata);

					if(!data.janpi.InsDate.equals("")){
						adddata = new InfoData();
						adddata.CellType = "j_content";
						_Info.add(adddata);
						adddata = new InfoData();
						adddata.CellType = "j_coment";
						_Info.add(adddata);
						adddata = new InfoData();
						adddata.CellType = "j_insdate";
						_Info.add(adddata);
						//JANPI有効かつ利用タイプが2以上の場合のみ回答ボタンを表示
						if(Common.shaerdInstance().Janpi == true && data.janpi.UseType > 1){
							adddata = new InfoData();
							adddata.CellType = "button_janpi";
							_Info.add(adddata);
						}
					}else{
						//新規メッセージなし
						adddata = new InfoData();
						adddata.CellType = "no_message";
						_Info.add(adddata);
					}
				}
				//リスト表示
				loadDashbotdList();
			}

			@Override
			public void fail(int code) {
				//終了中なら何もしない
				if(isFinishing()){
					return;
				}
				//エラー
				showErrDlg(getString(R.string.common_err_communicati) + "(" + code + ")");
			}
		});
	}

	//ダッシュボードリスト
	private void loadDashbotdList() {
		// The adapter and the click listener are replaced on every load, so taps always read the
		// current _Dashbord.
		ListView listView = (ListView) findViewById(R.id.listView);
		DashbotdListadtp adp = new DashbotdListadtp(this);
		listView.setAdapter(adp);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

				//配列外
				if(pos >= _Dashbord.size())return;

				//リストのタイプ別に表示
				String temp = _Dashbord.get(pos);

				//回答リストへ
				if(temp.equals("answer")){
					Intent intent = new Intent(Dashbord.this,AnswerList.class);
					startActivityForResult(intent,SETTING_ACT);
				}

				//連絡先へ
				if(temp.equals("person")){
					Intent intent = new Intent(Dashbord.this,Contact.class);
					startActivity(intent);
				}

				//管理メニュー
				if(temp.equals("management")){
					// Each web tile gets a fresh auto-login key and opens GetServer() + path +
					// "/para/" + key. For example, a key "abc" gives server +
					// "/user/index/para/abc". The other paths are /message/index, /bulletin/index,
					// /bbs_redirect/index and /system/index.
					new AutologinKeyAPI(Dashbord.this).GetAutologinkey(new AutologinKeyAPI.AutologinKeyListener() {
						@Override
						public void complete(String para) {
							Uri uri = Uri.parse(Common.shaerdInstance().GetServer() + "/user/index" + "/para/" + para);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}

						@Override
						public void fail(int code) {
							showErrDlg(getString(R.string.common_err_communicati)+ "(" + code + ")");
						}
					});

				}

				//安否メッセージボタン
				if(temp.equals("message")){
					//自動ログインキー取得
					new AutologinKeyAPI(Dashbord.this).GetAutologinkey(new AutologinKeyAPI.AutologinKeyListener() {
						@Override
						public void complete(String para) {
							Uri uri = Uri.parse(Common.shaerdInstance().GetServer() + "/message/index" + "/para/" + para);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}

						@Override
						public void fail(int code) {
							showErrDlg(getString(R.string.common_err_communicati)+ "(" + code + ")");
						}
					});
				}

				//安否結果ボタン
				if(temp.equals("result")){
					//自動ログインキー取得
					new AutologinKeyAPI(Dashbord.this).GetAutologinkey(new AutologinKeyAPI.AutologinKeyListener() {
						@Override
						public void complete(String para) {
							Uri uri = Uri.parse(Common.shaerdInstance().GetServer() + "/bulletin/index" + "/para/" + para);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}

						@Override
						public void fail(int code) {
							showErrDlg(getString(R.string.common_err_communicati)+ "(" + code + ")");
						}
					});
				}

				//掲示板ボタン
				if(temp.equals("bbs")){
					//自動ログインキー取得
					new AutologinKeyAPI(Dashbord.this).GetAutologinkey(new AutologinKeyAPI.AutologinKeyListener() {
						@Override
						public void complete(String para) {
							Uri uri = Uri.parse(Common.shaerdInstance().GetServer() + "/bbs_redirect/index" + "/para/" + para);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}

						@Override
						public void fail(int code) {
							showErrDlg(getString(R.string.common_err_communicati)+ "(" + code + ")");
						}
					});
				}

				//システム設定ボタン
				if(temp.equals("setting")){
					//自動ログインキー取得
					new AutologinKeyAPI(Dashbord.this).GetAutologinkey(new AutologinKeyAPI.AutologinKeyListener() {
						@Override
						public void complete(String para) {
							Uri uri = Uri.parse(Common.shaerdInstance().GetServer() + "/system/index" + "/para/" + para);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}

						@Override
						public void fail(int code) {
							showErrDlg(getString(R.string.common_err_communicati)+ "(" + code + ")");
						}
					});
				}


			}
		});
	}
		
	//INFOデータ
	private class InfoData{
		/**
		 * Selects the layout and content in getView. Unrecognized values fall back to the
		 * cell_menu layout.
		 */
		public String CellType = "";		//セルタイプ
		/**
		 * Set only for ans_family rows, where it holds that family member's JSON entry.
		 */
		public Object Value = null;			//データ
	}

	//メニューリスト
	private class MenuListadtp extends BaseAdapter {

		private Context context = null;
		private LayoutInflater layoutInflater = null;

		public MenuListadtp(Context con) {
			context = con;
			layoutInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// アイテム数
		@Override
		public int getCount() {
			// The count is fixed by the List array, which has six entries.
			return List.length;
		}

		@Override
		public Object getItem(int position) {
			return List[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new row is inflated on every call, and the recycled view passed in is not reused.
			view = layoutInflater.inflate(R.layout.cell_menu, parent, false);

			//名前
			((TextView)view.findViewById(R.id.menuTitle)).setText(List[position]);

			// Icons are chosen by position, and positions 4 and 5 share one icon. Only positions 0
			// to 5 exist, matching the six List entries.
			switch(position){
				case 0: ((ImageView)view.findViewById(R.id.menuImage)).setImageResource(R.drawable.ico_answer);
						break;
				case 1: ((ImageView)view.findViewById(R.id.menuImage)).setImageResource(R.drawable.ico_setting);
						break;
				case 2: ((ImageView)view.findViewById(R.id.menuImage)).setImageResource(R.drawable.ico_user);
						break;
				case 3: ((ImageView)view.findViewById(R.id.menuImage)).setImageResource(R.drawable.ico_help);
						break;
				case 4: ((ImageView)view.findViewById(R.id.menuImage)).setImageResource(R.drawable.ico_ow);
						break;
				case 5: ((ImageView)view.findViewById(R.id.menuImage)).setImageResource(R.drawable.ico_ow);
						break;
			}
			return view;
		}
		/**
		 * This initializer calls the activity's getString when the adapter is built in onCreate,
		 * so the labels use the locale active at that moment. A language change takes effect only
		 * through the relaunch in onActivityResult.
		 */
		private String[] List ={getString(R.string.DashbordView_side_answer),getString(R.string.DashbordView_side_setting),getString(R.string.DashbordView_side_user),getString(R.string.DashbordView_side_help),getString(R.string.DashbordView_side_web),getString(R.string.DashbordView_side_janpi)};
	}

	//ダッシュボードリスト
	private class DashbotdListadtp extends BaseAdapter {
		private Context context = null;
		private LayoutInflater layoutInflater = null;
		
		public DashbotdListadtp(Context con){
			context = con;
			layoutInflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		// アイテム数
		@Override
		public int getCount() {
			// Tiles come first, then status rows. Both lists are non-null here because the adapter
			// is created only after the fetch callback has built them.
			return _Dashbord.size() + _Info.size();
		}
		
		@Override
		public Object getItem(int position) {
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			//View自体を作成
			if(position < _Dashbord.size()){

				//ダッシュボード部分
				view = layoutInflater.inflate(R.layout.cell_dashbord,parent,false);
				String temp = _Dashbord.get(position);

				//回答セル
				if(temp.equals("answer")){
					((ImageView)view.findViewById(R.id.dashImage)).setImageResource(R.drawable.ico_d_answer);
					((TextView)view.findViewById(R.id.dashTitle)).setText(getString(R.string.DashbordView_answer));
					((TextView)view.findViewById(R.id.dashDesc)).setText(getString(R.string.DashbordView_answer_desc));
				}
				//個人操作セル
				if(temp.equals("person")){
					((ImageView)view.findViewById(R.id.dashImage)).setImageResource(R.drawable.ico_d_user);
					((TextView)view.findViewById(R.id.dashTitle)).setText(getString(R.string.DashbordView_user));
					((TextView)view.findViewById(R.id.dashDesc)).setText(getString(R.string.DashbordView_user_desc));
				}
				//管理メニューセル
				if(temp.equals("management")){
					((ImageView)view.findViewById(R.id.dashImage)).setImageResource(R.drawable.ico_d_user);
					((TextView)view.findViewById(R.id.dashTitle)).setText(getString(R.string.DashbordView_manage));
					((TextView)view.findViewById(R.id.dashDesc)).setText(getString(R.string.DashbordView_manage_desc));
				}

				//安否メッセージセル
				if(temp.equals("message")){
					((ImageView)view.findViewById(R.id.dashImage)).setImageResource(R.drawable.ico_d_message);
					((TextView)view.findViewById(R.id.dashTitle)).setText(getString(R.string.DashbordView_message));
					((TextView)view.findViewById(R.id.dashDesc)).setText(getString(R.string.DashbordView_message_desc));
				}

				//安否結果セル
				if(temp.equals("result")){
					((ImageView)view.findViewById(R.id.dashImage)).setImageResource(R.drawable.ico_d_bulletin);
					((TextView)view.findViewById(R.id.dashTitle)).setText(getString(R.string.DashbordView_result));
					((TextView)view.findViewById(R.id.dashDesc)).setText(getString(R.string.DashbordView_result_desc));
				}

				//掲示板セル
				if(temp.equals("bbs")){
					((ImageView)view.findViewById(R.id.dashImage)).setImageResource(R.drawable.ico_d_bbs);
					((TextView)view.findViewById(R.id.dashTitle)).setText(getString(R.string.DashbordView_bbs));
					((TextView)view.findViewById(R.id.dashDesc)).setText(getString(R.string.DashbordView_bbs_desc));
				}
				//システム設定セル
				if(temp.equals("setting")){
					((ImageView)view.findViewById(R.id.dashImage)).setImageResource(R.drawable.ico_d_system);
					((TextView)view.findViewById(R.id.dashTitle)).setText(getString(R.string.DashbordView_setting));
					((TextView)view.findViewById(R.id.dashDesc)).setText(getString(R.string.DashbordView_setting_desc));
				}

			}else{

				//情報部分
				InfoData temp =  _Info.get(position-_Dashbord.size());
				
				//タイトル
				if(temp.CellType.equals("title")){
					view = layoutInflater.inflate(R.layout.cell_d_title,parent,false);
					//名前
					((TextView)view.findViewById(R.id.menuTitle)).setText(getString(R.string.DashbordView_cell_newans));
				}

				//安否連絡メッセージ
				else if(temp.CellType.equals("message")){
					view = layoutInflater.inflate(R.layout.cell_d_content,parent,false);
					((TextView)view.findViewById(R.id.Title)).setText(getString(R.string.DashbordView_cell_title));
					((TextView)view.findViewById(R.id.Content)).setText(_data.MESSAGE_TITLE);
				}

				//安否連絡送信時間
				else if(temp.CellType.equals("message_send")){
					view = layoutInflater.inflate(R.layout.cell_d_item,parent,false);
					((TextView)view.findViewById(R.id.value1)).setText(getString(R.string.DashbordView_cell_dttime));
					((TextView)view.findViewById(R.id.value2)).setText(_data.SEND_DATETIME);
				}

				//回答状況
				else if(temp.CellType.equals("ans")){
					view = layoutInflater.inflate(R.layout.cell_d_item,parent,false);
					((TextView)view.findViewById(R.id.value1)).setText(getString(R.string.DashbordView_cell_ans));
					try {
						// Precedence is as follows. ANSWER_REQUEST_FLG "0" shows not-required
						// whatever the answer is. Otherwise ANSWER "0" shows unanswered in red,
						// and any other value shows answered. An exception from the JSON lookup
						// leaves value2 empty.
						if(_data.ANSWER_REQUEST_FLG.equals("0")){		//回答不要
							((TextView)view.findViewById(R.id.value2)).setText(getString(R.string.DashbordView_cell_not_required));
						}else if(_data.ANSWER.getString("ANSWER").equals("0")) {	//未回答
							((TextView)view.findViewById(R.id.value2)).setText(getString(R.string.DashbordView_cell_unans));
							((TextView)view.findViewById(R.id.value2)).setTextColor(Color.rgb(250,126,126));
						}else{															//回答済
							((TextView)view.findViewById(R.id.value2)).setText(getString(R.string.DashbordView_cell_answered));
						}
						
					}catch(Exception e){}
				}

				//家族の回答状況
				else if(temp.CellType.equals("ans_family")){
					view = layoutInflater.inflate(R.layout.cell_d_item,parent,false);
					try{
						// The family member's name becomes the label. The status uses the same
						// precedence as the user's own row, with the message-level request flag
						// checked first.
						JSONObject val = (JSONObject)temp.Value;
						((TextView)view.findViewById(R.id.value1)).setText(val.getString("NAME"));
						if(_data.ANSWER_REQUEST_FLG.equals("0")){					//回答不要
							((TextView)view.findViewById(R.id.value2)).setText(getString(R.string.DashbordView_cell_not_required));
						}else if(val.getString("ANSWER").equals("0")) {	//未回答
							((TextView)view.findViewById(R.id.value2)).setText(getString(R.string.DashbordView_cell_unans));
							((TextView)view.findViewById(R.id.value2)).setTextColor(Color.rgb(250,126,126));
						}else{															//回答済
							((TextView)view.findViewById(R.id.value2)).setText(getString(R.string.DashbordView_cell_answered));
						}
					}catch(Exception e){}
				}

				//回答ボタン
				else if(temp.CellType.equals("button_ans")){
					view = layoutInflater.inflate(R.layout.cell_d_button,parent,false);
					view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//回答リストから選択させる
							new AnswerListAPI(Dashbord.this).GetList(0,new AnswerListAPI.AnswerListListener() {
								@Override
								public void complete(ArrayList<AnswerListData> list) {

									//該当リスト
									AnswerListData anslist = null;
									// Linear search that stops at the first match.
									for (int i = 0; i < list.size(); i++) {
										if (_data.REPORT_ID.equals(list.get(i).MessageID.toString())) {
											anslist = list.get(i);
											break;
										}
									}

									if (anslist != null) {

										// Final copy so the nested answer callback can capture the
										// matched item.
										final AnswerListData listItem = anslist;
										//回答データ取得
										AnswerAPI answer = new AnswerAPI(Dashbord.this);
										answer.GetAnswer(anslist.MessageID,new AnswerAPI.AnswerListener() {
											@Override
											public void complete(AnswerData data) {
												// context is this adapter's context, which is the
												// activity that built it. Both the list item and the
												// fetched answer data travel as extras.
												Intent intent = new Intent(context, Answer.class);
												intent.putExtra("listItem",listItem);
												intent.putExtra("answer",data);
												startActivity(intent);
											}

											@Override
											public void fail(int code) {
												//エラー
												showErrDlg(getString(R.string.common_err_communicati) + "(" + code + ")");
											}
										});
									}

								}

								@Override
								public void fail(int code) {
									//エラー
									showErrDlg(getString(R.string.common_err_communicati)+ "(" + code + ")");
								}
							});
						}
					});
				}

				//JANPIタイトル
				else if(temp.CellType.equals("j_title")){
					// The default text is set first, then overridden by the flag combination: only
					// the first flag, only the second flag, or both. Since this row exists only
					// when at least one flag is on, one override always applies.
					view = layoutInflater.inflate(R.layout.cell_d_title,parent,false);
					//既定
					((TextView)view.findViewById(R.id.menuTitle)).setText(getString(R.string.DashbordView_cell_J_ans));
					//Twitterのみ
					if(Common.shaerdInstance().Twitter==true && Common.shaerdInstance().Janpi==false){
						((TextView)view.findViewById(R.id.menuTitle)).setText(getString(R.string.DashbordView_cell_T_ans));
					}
					//JANPIのみ
					if(Common.shaerdInstance().Twitter==false && Common.shaerdInstance().Janpi==true){
						((TextView)view.findViewById(R.id.menuTitle)).setText(getString(R.string.DashbordView_cell_J_ans));
					}
					//Twitter/JANPI
					if(Common.shaerdInstance().Twitter==true && Common.shaerdInstance().Janpi==true){
						((TextView)view.findViewById(R.id.menuTitle)).setText(getString(R.string.DashbordView_cell_JT_ans));
					}
				}

				//JANPI内容
				else if(temp.CellType.equals("j_content")){
					view = layoutInflater.inflate(R.layout.cell_d_content,parent,false);
					((TextView)view.findViewById(R.id.Title)).setText(getString(R.string.DashbordView_cell_regist));
					// Joins the labels of the fields that equal 1, in a fixed order mapped to
					// JANPI_LIST indices 0 to 3. For example, Safety=1 and Damage=1 give
					// JANPI_LIST[0] + "、" + JANPI_LIST[2]. The separator is added only after a
					// non-empty prefix, and if all four fields are 0 the content stays empty.
					String ans = "";
					if(_data.janpi.Safety ==1){
						ans += Common.shaerdInstance().JANPI_LIST[0];
					}
					if(_data.janpi.Home ==1){
						if(ans.length() > 0)ans += "、";
						ans += Common.shaerdInstance().JANPI_LIST[1];
					}
					if(_data.janpi.Damage ==1){
						if(ans.length() > 0)ans += "、";
						ans += Common.shaerdInstance().JANPI_LIST[2];
					}
					if(_data.janpi.Shelter ==1){
						if(ans.length() > 0)ans += "、";
						ans += Common.shaerdInstance().JANPI_LIST[3];
					}
					((TextView)view.findViewById(R.id.Content)).setText(ans);
				}

				//JANPIコメント
				else if(temp.CellType.equals("j_coment")){
					view = layoutInflater.inflate(R.layout.cell_d_content,parent,false);
					((TextView)view.findViewById(R.id.Title)).setText(getString(R.string.DashbordView_cell_coment));
					((TextView)view.findViewById(R.id.Content)).setText(_data.janpi.Comment);

					// An empty comment is replaced with a single placeholder character so the row
					// is not blank.
					if(_data.janpi.Comment.length() == 0){
						((TextView)view.findViewById(R.id.Content)).setText("\u30fc");
					}
				}

				//JANPI回答時
				else if(temp.CellType.equals("j_insdate")){
					view = layoutInflater.inflate(R.layout.cell_d_item,parent,false);
					((TextView)view.findViewById(R.id.value1)).setText(getString(R.string.DashbordView_cell_ansdt));
					((TextView)view.findViewById(R.id.value2)).setText(_data.janpi.InsDate);
				}

				//JANPI回答ボタン
				else if(temp.CellType.equals("button_janpi")){
					view = layoutInflater.inflate(R.layout.cell_d_button,parent,false);
					view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Dashbord.this,JanpiAns.class);
							// The current registration object goes to JanpiAns under the key
							// "data".
							intent.putExtra("data",_data.janpi);
							startActivity(intent);
						}
					});
				}

				//データなし
				else if(temp.CellType.equals("no_message")){
					// Used by both sections to show that there is no data.
					view = layoutInflater.inflate(R.layout.cell_d_nodata,parent,false);
				}

				//その他
				else{
					view = layoutInflater.inflate(R.layout.cell_menu,parent,false);
				}
			}
			return view;
		}
	}

    //アクティビティ呼び出し先識別
    private static final int SETTING_ACT = 10;

}
