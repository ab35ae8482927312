/*
 * Sets up Umeng push for the app, turns pushed payloads into app Message objects, and routes them.
 * init must run first: it configures UMConfigure and PushAgent, installs the arrival and click
 * handlers, registers with Umeng and, in the main process only, subscribes to the event bus. When
 * Umeng returns a device token, or a user or visitor logs in, bindUserId sends the user ID and
 * token to the binding server through BindManager. Arriving payloads go through convertToMessage
 * and then the filters before MessageReceiver shows them, while clicked notifications go to the
 * MessageHandler supplied by the caller. The filter list, receiver, handler and application are
 * shared by all these callbacks.
 */
package com.alnedex.hmreader.app.biz.message.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.google.gson.Gson;
import com.iflytek.drip.apigateway.exception.ApiException;
import com.iflytek.dripdevicebinding.pb.nano.PushBindResponseProto;
import com.iflytek.dripdevicebinding.request.BindManager;
import com.iflytek.dripdevicebinding.request.BusinessParams;
import com.iflytek.dripdevicebinding.request.PlatFormID;
import com.iflytek.dripdevicebinding.response.ResponseListener;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.event.UserChangedEvent;
import com.alnedex.hmreader.app.event.VisitorLoginEvent;
import com.alnedex.hmreader.app.event.AppForegroundEvent;
import com.alnedex.hmreader.app.event.RechargeSuccessEvent;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.bean.User;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.message.IMessageModule;
import com.alnedex.hmreader.app.biz.message.MessageFilter;
import com.alnedex.hmreader.app.biz.message.MessageHandler;
import com.alnedex.hmreader.app.biz.message.MessageListener;
import com.alnedex.hmreader.app.biz.message.MessageServiceProvider;
import com.alnedex.hmreader.app.biz.message.SceneMessageFilter;
import com.alnedex.hmreader.app.biz.message.debug.ui.DebugActivity;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;
import com.alnedex.hmreader.app.biz.message.domain.UnreadBundle;
import com.alnedex.hmreader.app.biz.message.presenter.UnreadMessagePresenter;
import com.alnedex.hmreader.app.biz.message.ui.MessageCenterActivity;
import com.alnedex.hmreader.app.biz.message.ui.MessageSettingsActivity;
import com.alnedex.hmreader.app.biz.user.UserUtils;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.lib_biz.message.R;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Keep
public class MessageModuleImpl implements IMessageModule {

    /**
     * Created in init before the push handlers are installed; it receives accepted arrivals
     * through onMessageArrived and rejected ones through onMessageRead.
     */
    private MessageListener messageReceiver;

    /**
     * Asked in insertion order: init puts SceneMessageFilter first and addMessageFilter appends
     * after it.
     */
    private List<MessageFilter> messageFilters = new ArrayList<>();

    /**
     * Supplied from outside through setMessageHandler; a notification clicked while it is still
     * null is only logged.
     */
    private MessageHandler messageHandler;

    /**
     * Kept from init for PushAgent lookups and resource strings in the event handlers and
     * bindUserId, so init has to run before any of them.
     */
    private Application application;

    public MessageModuleImpl() {
    }

    @Override
    public void init(Application app) {
        Logging.d("MessageModule", "开始初始化消息推送模块");
        this.application = app;

        // 初始化友盟推送
        String appKey = app.getString(R.string.lib_biz_message_umeng_app_key_release);
        String messageSecret = app.getString(R.string.lib_biz_message_umeng_message_secret_release);
        // The release app key and message secret come from string resources, the channel comes
        // from IflyHelper, and SDK logging follows IflyHelper.hasLog.
        UMConfigure.init(app, appKey, IflyHelper.getChannel(app), UMConfigure.DEVICE_TYPE_PHONE, messageSecret);
        UMConfigure.setLogEnabled(IflyHelper.hasLog());
        PushAgent.getInstance(app.getApplicationContext()).setResourcePackageName("com.alnedex.hmreader");
        PushAgent mPushAgent = PushAgent.getInstance(app.getApplicationContext());
        // Push check is turned on only when IflyHelper reports a debug build.
        mPushAgent.setPushCheck(IflyHelper.isDebug());
        // Runs when Umeng registration finishes. The token is bound only if the current user ID is
        // valid; otherwise binding waits for a later login event, which reads the token back from
        // PushAgent.
        IUmengRegisterCallback callback = new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Logging.d("MessageModule", "注册友盟消息推送模块成功，开始绑定用户ID和友盟的deviceToken...(deviceToken:" + deviceToken + ")");
                String userId = AppModule.getUserModule().getUserId();
                if (UserUtils.isValidUserId(userId)) {
                    bindUserId(userId, deviceToken);
                } else {
                    Logging.e("MessageModule", "用户ID为空或者不合法，暂时无法绑定用户ID和友盟的deviceToken。userId：" + userId);
                }
            }

            @Override
            public void onFailure(String s, String s1) {
                Logging.e("MessageModule", "友盟消息推送模块注册失败：" + s + " " + s1);
            }
        };
        //sdk开启通知声音
        mPushAgent.setNotificationPlaySound(1);

        // The filter, the receiver and both handlers are in place before register below is called.
        messageFilters.add(new SceneMessageFilter());
        messageReceiver = new MessageReceiver();
        setMessageCallback(app);
        setClickNotificationCallback(app);
        mPushAgent.register(callback);

        // 监听用户登录事件
        String processName = IflyHelper.getCurrentProcessName(app);
        // Android process names that contain a colon belong to secondary processes, so only the
        // main process subscribes to the bus.
        if (processName != null && !processName.contains(":")) {
            EventBusManager.register(this, 0);
            EventBusManager.register(this, 5);
        }
    }

    /**
     * 用户登录之后，重新绑定一次ID和友盟的device token
     */
    @Subscribe
    public void onUserChanged(UserChangedEvent event) {
        // An event without a user does nothing. Otherwise the token PushAgent already holds is
        // bound to the new user and unread messages are refreshed. An empty token means
        // registration has not finished; the register callback then binds whoever is logged in
        // when it fires.
        User user = event.user;
        if (user != null) {
            Logging.d("MessageModule", "切换账号，重新发起绑定请求");

            // 重新绑定一次用户ID和友盟device token
            String deviceToken = PushAgent.getInstance(application).getRegistrationId();
            if (StringUtils.isEmpty(deviceToken)) {
                Logging.e("MessageModule", "device token为空，暂时无法绑定用户ID");
            } else {
                bindUserId(user.userId, deviceToken);
                queryUnreadMessage();
            }
        }
    }

    /**
     * 游客身份登录之后，重新绑定一次ID和友盟的device token
     */
    @Subscribe
    public void onVisitorLoginSuccess(VisitorLoginEvent event) {
        // Same steps as onUserChanged, run for a visitor login.
        User user = event.user;
        if (user != null) {
            Logging.d("MessageModule", "游客登陆，重新发起绑定请求");

            // 重新绑定一次用户ID和友盟device token
            String deviceToken = PushAgent.getInstance(application).getRegistrationId();
            if (StringUtils.isEmpty(deviceToken)) {
                Logging.e("MessageModule", "device token为空，暂时无法绑定用户ID");
            } else {
                bindUserId(user.userId, deviceToken);
                queryUnreadMessage();
            }
        }
    }

    /**
     * 监听APP切到前台
     */
    @Subscribe
    public void onAppForeground(AppForegroundEvent event) {
        // Each move to the foreground refreshes unread messages, but only when a user is logged
        // in.
        queryUnreadMessage();
    }

    /**
     * 充值成功之后，记为充值用户（UserTypeMessageFilter按此过滤充值类消息）
     */
    @Subscribe
    public void onRechargeSuccess(RechargeSuccessEvent event) {
        // Only sets the flag; nothing in this class clears it again.
        PreferenceUtils.getInstance().putBoolean("is_recharge_user", true);
    }

    private void queryUnreadMessage() {
        // With no logged-in user there is nothing to query, so the presenter is not created.
        if (AppModule.getUserModule().getUser() != null) {
            new UnreadMessagePresenter().refreshLatestMessages();
        }
    }

    private void setMessageCallback(Context context) {
        PushAgent.getInstance(context.getApplicationContext()).setMessageHandler(new UmengMessageHandler() {
            /**
             * 接收到推送调用
             * 接收一条推送消息（自定义消息推送）时，该方法会被调用。开发者可在该方法中对消息进行处理。
             * @param context
             * @param uMessage 封装了消息内容。
             */
            @Override
            public void handleMessage(Context context, UMessage uMessage) {
                Logging.d("MessageModule", "接收到消息：" + uMessage.getRaw());
                MessageData messageData = convertToMessage(uMessage);
                // A payload whose extras are missing or fail to parse comes back with message null
                // and is only logged, never shown.
                if (messageData == null || messageData.message == null) {
                    Logging.e("MessageModule", "消息数据格式有误");
                } else {
                    if (messageReceiver != null) {
                        // The first filter that rejects the message sends it to onMessageRead and
                        // ends the call. For example, with two filters where the first rejects,
                        // the second is never asked and no notification appears.
                        for (MessageFilter filter : messageFilters) {
                            if (!filter.isAllowed(messageData.message)) {
                                messageReceiver.onMessageRead(messageData);
                                return;
                            }
                        }
                        // Reached only by a message that every filter accepts; initPush gets this
                        // Umeng handler before the receiver shows the notification.
                        MessageServiceProvider.getInstance().initPush(context, this);
                        messageReceiver.onMessageArrived(messageData);
                    } else {
                        Logging.e("MessageModule", "消息接收器没有设置，无法接收消息");
                    }
                }
            }
        });
    }

    /**
     * Always returns a MessageData that holds the raw UMessage. Its message stays null when the
     * extras are null or empty, or when any parse throws, because the Message is attached only
     * after every field has been read.
     */
    private MessageData convertToMessage(UMessage uMessage) {
        MessageData messageData = new MessageData();
        messageData.payload = uMessage;
        Message message;
        try {
            if (uMessage != null && uMessage.extra != null && !uMessage.extra.isEmpty()) {
                message = new Message();
                message.msgId = uMessage.extra.get("msgId");
                message.title = uMessage.extra.get("title");
                message.text = uMessage.extra.get("text");
                message.imgUrl = uMessage.extra.get("imgUrl");
                message.userType = uMessage.extra.get("userType");
                // scene, notifyType, hasAction and sendTime must be numeric strings. A missing or
                // non-numeric value, such as scene "abc", throws into the catch, and the caller
                // then sees message null.
                message.scene = Integer.parseInt(uMessage.extra.get("scene"));
                message.params = uMessage.extra.get("params");
                message.userParam = uMessage.extra.get("userParam");
                message.notifyType = Integer.parseInt(uMessage.extra.get("notifyType"));
                message.hasAction = Integer.parseInt(uMessage.extra.get("hasAction"));
                message.button = uMessage.extra.get("button");
                message.sendTime = Long.parseLong(uMessage.extra.get("sendTime"));
                //2.设置模板ID
                long templateId = NumberUtils.parseLong(uMessage.extra.get("templateId"), 0L);
                // ext holds only templateId, as a JSON object string such as {"templateId":12}.
                JSONObject object = new JSONObject();
                object.put("templateId", templateId);
                message.ext = object.toString();
                messageData.message = message;
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return messageData;
    }

    private void setClickNotificationCallback(Context context) {
        PushAgent.getInstance(context.getApplicationContext()).setNotificationClickHandler(new UmengNotificationClickHandler() {
            /**
             * 点击通知时调用
             * @param context
             * @param uMessage
             */
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                // Clicks are parsed the same way as arrivals but skip the filters, and they reach
                // messageHandler with enableAction 1.
                Logging.d("MessageModule", "点击通知：" + uMessage.getRaw());
                final MessageData messageData = convertToMessage(uMessage);
                if (messageData == null || messageData.message == null) {
                    Logging.e("MessageModule", "消息数据格式有误：" + uMessage.custom);
                } else {
                    if (messageHandler == null) {
                        Logging.e("MessageModule", "消息处理器没有设置，无法处理消息");
                    } else {
                        messageHandler.handleMessage(context, messageData, 1);
                    }
                }
            }

            /**
             * 通知被忽略时调用
             * @param context
             * @param uMessage
             */
            @Override
            public void dismissNotification(Context context, UMessage uMessage) {
                // Keeps the SDK's default dismiss handling and only adds a log line.
                super.dismissNotification(context, uMessage);
                Logging.d("MessageModule", "忽略通知：" + uMessage.getRaw());
            }
        });
    }

    private void bindUserId(final String userId, String deviceToken) {
        // An invalid ID is rejected before any resource or network work starts.
        if (!UserUtils.isValidUserId(userId)) {
            Logging.e("MessageModule", "userId为空或者不合法，无法绑定用户ID。userId：" + userId);
            return;
        }
        // Any exception thrown while building the parameters or starting the bind is logged, not
        // thrown, so the calling event handler or register callback carries on.
        try {
            String channel = IflyHelper.getChannel(application);
            String clientVersion = IflyHelper.getVersionName();
            String url = application.getString(R.string.lib_biz_message_drip_url_release);

            // The binding request carries the device ID, the channel, the client version and the
            // user ID, and it targets the Umeng push platform.
            String deviceId = IflyHelper.getDeviceId(application);
            BusinessParams.Builder builder = new BusinessParams.Builder("YOUR_APP_ID", "YOUR_APP_SECRET", deviceId)
                    .appendChannel(String.valueOf(channel))
                    .appendclientVersion(clientVersion)
                    .appendUserId(userId);
            PlatFormID mPlatformID = PlatFormID.UMENG_PUSH;
            ResponseListener mResponseListener = new ResponseListener() {
                @Override
                public void onResponse(PushBindResponseProto.PushBindResponse pbResponse) {
                    // Both success and failure replies are only logged; nothing here retries a
                    // failed bind.
                    if (pbResponse != null) {
                        Logging.e("MessageModule", "绑定用户ID结果>>>返回码：" + pbResponse.retCode + "，返回描述：" + pbResponse.retDesc);
                    } else {
                        Logging.e("MessageModule", "绑定返回pbResponse==null");
                    }
                }

                @Override
                public void onErrorResponse(ApiException error) {
                    Logging.e("MessageModule", "绑定用户ID失败： " + error.getStatusCode() + "; type: " + error.getErrorType() + "; errorMessage: " + error.getErrorMessage());
                }
            };
            BusinessParams params = builder.build();
            Logging.d("MessageModule", "绑定用户ID参数：" + new Gson().toJson(params) + ", TOKEN：" + deviceToken);
            new BindManager(application, url, mPlatformID, deviceToken, builder.build())
                    .setResponseListener(mResponseListener).setDebugable(IflyHelper.isDebug()).bind();
        } catch (Exception e) {
            Logging.e("MessageModule", "绑定用户ID异常：" + e.getMessage());
        }
    }

    /****************************** API **************************/

    /**
     * 添加推送消息过滤器，收到的消息需要经过所有过滤器的过滤才能被found
     */
    @Override
    public void addMessageFilter(MessageFilter messageFilter) {
        // The new filter is consulted after all earlier ones, and adding the same filter twice is
        // not prevented.
        messageFilters.add(messageFilter);
    }

    /**
     * 设置消息处理器
     *
     * @param messageHandler
     */
    @Override
    public void setMessageHandler(MessageHandler messageHandler) {
        // Replaces any earlier handler; only the latest one gets notification clicks.
        this.messageHandler = messageHandler;
    }

    @Override
    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * 跳转到消息设置页面
     *
     * @param context
     * @param bundle
     */
    @Override
    public void gotoMessageSettings(Context context, Bundle bundle) {
        MessageSettingsActivity.start(context, bundle);
    }

    /**
     * 跳转到消息中心页
     *
     * @param context
     * @param bundle
     */
    @Override
    public void gotoMessageCenter(Context context, Bundle bundle) {
        MessageCenterActivity.start(context, bundle);
    }

    /**
     * 查询未读消息Bundle
     */
    @Override
    public UnreadBundle queryUnreadMessageBundle() {
        // A new presenter is built for every query.
        return new UnreadMessagePresenter().getUnreadSummary();
    }

    /**
     * 直接展示应用内消息
     */
    @Override
    public void showAppMessage(Message message) {
        // Goes straight to showNotification: no filters and no arrival log, and the MessageData
        // gets no Umeng payload.
        MessageData messageData = new MessageData();
        messageData.message = message;
        MessageServiceProvider.getInstance().showNotification(messageData);
    }

    /**
     * 开启消息系统测试调试页面
     */
    @Override
    public void debug(Activity activity) {
        DebugActivity.start(activity);
    }
}
