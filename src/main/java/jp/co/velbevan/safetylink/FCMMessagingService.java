/*
 * Handles push-service callbacks: a new device token is registered as a platform endpoint, and
 * each incoming message becomes a system notification. Registration signs the SNS client in with
 * Cognito credentials and creates or finds the endpoint for the token. The part of the endpoint's
 * ARN after the last slash is kept as the device token in Common, and the previous value moves to
 * the old token that BaseActivity compares on resume. A message's "id" is stored as
 * Common.PushReportID, which AnswerList reads, and its notification opens Login with that id.
 */
package jp.co.velbevan.safetylink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velbevan.safetylink.common.Common;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";

    /**
     * Process-wide source of notification ids, so each notification gets a new id and none
     * replaces another.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    public static int getID() {
        // Counts up from 1; incrementAndGet keeps ids distinct even when called from several
        // threads.
        return idCounter.incrementAndGet();
    }

    /**
     * アプリの初初回起動時やInstanceIDが新しくなった場合呼び出されるメソッドです
     *
     * @param token InstanceID
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Device Token: " + token);
        entARNinfo(token);
    }

    /**
     * ARN(Amazonの通知に必要な情報)を登録
     * @param deviceToken デバイストークン
     */
    private void entARNinfo(String deviceToken)
    {
        // A null token registers nothing and leaves the stored tokens unchanged.
        if(deviceToken == null){
            return;
        }
        AmazonSNSClient client = new AmazonSNSClient(generateAWSCredentials());
        client.setEndpoint(getResources().getString(R.string.amazon_endpoint));

        // 端末のエンドポイントARNを取得
        final String endpointArn = createEndpointArn(deviceToken, client);

        Log.d(TAG, "Endpoint ARN(Full): " + endpointArn);
        String endpointArnShort = "";
        // Keeps only the last '/'-separated part; e.g. "x/y/z" gives "z".
        final String str[] = endpointArn.split("/", 0);
        if (str.length > 0) {
            endpointArnShort = str[str.length - 1];
        }
        Log.d(TAG, "Endpoint ARN(Short): " + endpointArnShort);

        // エンドポイントARNが未保存の場合、または変更があった場合
        if (!Common.shaerdInstance().GetDeviceToken().equals(endpointArnShort)) {
            // 前回のエンドポイントARNを保存
            Common.shaerdInstance().SetOldDeviceToken(Common.shaerdInstance().GetDeviceToken());

            // 今回のエンドポイントARNを保存
            Common.shaerdInstance().SetDeviceToken(endpointArnShort);
            // 前回のエンドポイントARNが空であれば、今回のエンドポイントARNを保存
            if (Common.shaerdInstance().GetOldDeviceToken().isEmpty() && Common.shaerdInstance().GetDeviceToken().isEmpty() == false) {
                // On first registration the old token is empty, so it takes the new value; the
                // tokens then match and BaseActivity starts no login on resume. After a later
                // change they differ, so the next resume logs in with both.
                Common.shaerdInstance().SetOldDeviceToken(Common.shaerdInstance().GetDeviceToken());
            }
        }
    }

    /**
     * プッシュ通知受信時に呼び出されるメソッドです
     *
     * @param message RemoteMessageオブジェクト
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Both stay empty when the message has no notification part or its fields are empty, and
        // the notification is still posted with empty text.
        String notificationTitle = "";
        String notificationContent = "";

        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            //通知タイトル
            if (!TextUtils.isEmpty(message.getNotification().getTitle())) {
                notificationTitle = message.getNotification().getTitle();
            }
            //通知内容
            if (!TextUtils.isEmpty(message.getNotification().getBody())) {
                notificationContent = message.getNotification().getBody();
            }
            Log.d(TAG, "Notification title: " + notificationTitle + "body: " + notificationContent);
        }

        Map<String, String> data = message.getData();

        int reportId = -1;
        // A non-numeric id is ignored and reportId stays -1, which AnswerList treats as no pending
        // report.
        if (data.containsKey("id")) {
            try {
                reportId = Integer.parseInt(data.get("id"));
            }
            catch (NumberFormatException e)
            {
            }
            // The id is kept only when a server is stored.
            if(!Common.shaerdInstance().GetServer().isEmpty()){
                Common.shaerdInstance().PushReportID  = reportId;
                Log.d(TAG, "Report ID: " + reportId);
            }
        }

        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE
        );
        NotificationCompat.Builder builder = null;


        // FLAG_IMMUTABLE を指定して、Intent が変更できないようにする
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
        // Login starts in a new, cleared task with the id as a string extra; it is "-1" when the
        // message had no usable id.
        Intent intent = new Intent(this, Login.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", String.valueOf(reportId));
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The report id is the request code, so each message keeps its own PendingIntent and a tap
        // opens that message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, reportId, intent, flag);
        // From Android 8 a notification needs a channel. The channel is made only while
        // notifications are enabled; otherwise builder stays null and nothing is posted. Creating
        // a channel whose id already exists adds no second channel.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            if(manager.areNotificationsEnabled()) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.push_chanel_id),
                        getString(R.string.push_chanel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                // Configure other properties of the channel, then make the following call:
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(this, channel.getId());
            }


        } else {
            // Before Android 8 no channel is needed.
            builder = new NotificationCompat.Builder(this);
        }
        if(null != builder){
            builder.setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationContent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL)
                    .setGroupSummary(true)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            // Context.getColor(int) exists only from API 23, hence the check.
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
                builder.setColor(  getColor(R.color.ic_launcher_background));
            }
            Notification notify = builder.build();
            // id は適当な int 値を設定します。
            manager.notify(getID(), notify);
        }
    }

    /**
     * Asks SNS for an endpoint for the token and returns its ARN. If SNS answers that an endpoint
     * with the same token already exists, the ARN is read from the error message; any other
     * parameter error is rethrown.
     */
    private String createEndpointArn(String deviceToken, AmazonSNSClient client) {
        String endpointArn = null;
        try {
            Log.d(TAG, "Creating platform endpoint with token " +
                    deviceToken);
            final CreatePlatformEndpointRequest createReq = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn(getResources().getString(R.string.amazon_application_arn))
                    .withToken(deviceToken);
            final CreatePlatformEndpointResult createRsp = client.createPlatformEndpoint(createReq);
            // デバイストークンをもとにエンドポイントARNを作成
            endpointArn = createRsp.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            final String message = ipe.getErrorMessage();
            Log.d(TAG, "Exception message: " + message);
            final Pattern p = Pattern.compile(
                    ".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                            "with the same token.*");
            final Matcher m = p.matcher(message);
            if (m.matches()) {
                // 既にエンドポイントがあるので、アプリとして
                // 保存しているエンドポイントARNを更新
                endpointArn = m.group(1);
            } else {
                throw ipe;
            }
        }
        return endpointArn;
    }
    /**
     * Credentials come from a Cognito identity pool whose id is read from resources, in region
     * AP_NORTHEAST_1; the provider caches them on the device.
     */
    private CognitoCachingCredentialsProvider generateAWSCredentials() {
        return new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                // 自分のユーザープールのアイデンティティプールIDを貼り付け
                getResources().getString(R.string.identitypoolid),
                // 自分のユーザープールの地域を選択。
                // Regions.APNORTHEAST1 = 東京リージョン
                Regions.AP_NORTHEAST_1
        );
    }
}
