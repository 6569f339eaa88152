/*
 * Fills a read-only statistics screen for the signed-in account: phone number, enable time, data
 * flow by network type and message counts for this month and in total. onCreate binds every view
 * and the auto-boot check box; init then reads ten FlowMonitor counters, formats the flow values
 * with CoreUtil.formatSize, and writes the counts with a localized unit. init uses the fields that
 * onCreate assigns, so it must run after onCreate.
 */
package com.weldarix.osa.prm.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.CoreUtil;
import com.weldarix.osa.prm.utils.FlowMonitor;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.TimeUtils;

public class StatisticActivity extends ActivityBase {
    private TextView currentUser;
    private TextView enabledDate;
    private TextView consumptionFlow;
    private TextView netFlow;
    private TextView wifiFlow;
    private TextView monthSendMessage;
    private TextView monthSentText;
    private TextView monthSentVoice;
    private TextView monthReceiveMessages;
    private TextView monthReceiveText;
    private TextView monthReceiveVoice;
    private TextView totalSendMessage;
    private TextView totalSendText;
    private TextView totalSendVoice;
    private TextView totalReceiveMessage;
    private TextView totalReceiveText;


    private TextView totalReceiveVoice;
    private final int megabyte = 1024 * 1024;
    boolean pending;

    @Override
    public final void init() {
        // The account cache supplies both the phone number and the enable-time text shown at the
        // top.
        String user = prmService.getAccountManager().getAccountCache().getTelNum();
        currentUser.setText(user);

        FlowMonitor fm = FlowMonitor.getInstance();
        TimeUtils.update();
        // Type two feeds the net view and type one the Wi-Fi view; types three to ten feed the
        // count views in order: month sent text, month sent voice, month received text, month
        // received voice, then the same four as totals.
        final int netFlows = fm.getTypeTwoCount();

        fm = FlowMonitor.getInstance();
        TimeUtils.update();
        final int wifiFlows = fm.getTypeOneCount();

        String enableDateTxt = prmService.getAccountManager().getAccountCache().getTime();

        enabledDate.setText(enableDateTxt);

        // 消费流量 =net+wifi
        String consumpFlow = CoreUtil.formatSize(netFlows + wifiFlows);
        // The raw ints are summed before formatting, so for example 3000 net and 2000 Wi-Fi give
        // formatSize(5000) here, while each part is formatted on its own below.
        consumptionFlow.setText(consumpFlow);

        netFlow.setText(CoreUtil.formatSize(netFlows));
        wifiFlow.setText(CoreUtil.formatSize(wifiFlows));

        fm = FlowMonitor.getInstance();
        TimeUtils.update();

        final int monthSentTextNub = fm.getTypeThreeCount();

        fm = FlowMonitor.getInstance();
        TimeUtils.update();

        final int monthSentVoiceNub = fm.getTypeFourCount();

        int monthSentTotal = monthSentTextNub + monthSentVoiceNub;

        String unit = this.getString(R.string.chat_msg_count_unit);

        // If the unit resource resolves to an empty string, a built-in unit is used instead, so
        // the counts never show as bare numbers.
        if (StringUtils.isEmpty(unit)) {
            unit = "条";
        }

        // Each total is summed from its two parts, e.g. 4 text and 3 voice show as 7, 4 and 3,
        // each followed by the unit.
        monthSendMessage.setText(monthSentTotal + unit);
        monthSentText.setText(monthSentTextNub + unit);
        monthSentVoice.setText(monthSentVoiceNub + unit);

        fm = FlowMonitor.getInstance();
        TimeUtils.update();
        final int monthReceiveTextNub = fm.getTypeFiveCount();

        fm = FlowMonitor.getInstance();
        TimeUtils.update();
        final int monthReceiveVoiceNub = fm.getTypeSixCount();

        monthReceiveMessages.setText((monthReceiveTextNub + monthReceiveVoiceNub) + unit);

        monthReceiveText.setText(monthReceiveTextNub + unit);
        monthReceiveVoice.setText(monthReceiveVoiceNub + unit);


        fm = FlowMonitor.getInstance();
        TimeUtils.update();
        final int totalSendTextNub = fm.getTypeSevenCount();

        fm = FlowMonitor.getInstance();
        TimeUtils.update();
        final int totalSendVoiceNub = fm.getTypeEightCount();

        totalSendMessage.setText((totalSendTextNub + totalSendVoiceNub) + unit);
        totalSendText.setText(totalSendTextNub + unit);
        totalSendVoice.setText(totalSendVoiceNub + unit);


        fm = FlowMonitor.getInstance();
        TimeUtils.update();
        final int totalReceiveTextNub = fm.getTypeNineCount();

        fm = FlowMonitor.getInstance();
        TimeUtils.update();
        final int totalReceiveVoiceNub = fm.getTypeTenCount();

        totalReceiveMessage.setText((totalReceiveTextNub + totalReceiveVoiceNub) + unit);
        totalReceiveText.setText(totalReceiveTextNub + unit);
        totalReceiveVoice.setText(totalReceiveVoiceNub + unit);

        // The box mirrors the stored auto-boot setting, read through PrmService.getInstance()
        // rather than the prmService field.
        autoBootCheck.setChecked(PrmService.getInstance().getSettings().isAutoBoot());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.statistic);

        currentUser = (TextView) findViewById(R.id.statistic_currentUser);
        enabledDate = (TextView) findViewById(R.id.statistic_enabledDate);
        consumptionFlow = (TextView) findViewById(R.id.tv_statistic_consumptionFlow);
        netFlow = (TextView) findViewById(R.id.tv_statistic_net);
        wifiFlow = (TextView) findViewById(R.id.tv_statistic_wifi);
        monthSendMessage = (TextView) findViewById(R.id.tv_statistic_month_send_message);
        monthSentText = (TextView) findViewById(R.id.tv_statistic_month_sent_text);
        monthSentVoice = (TextView) findViewById(R.id.tv_statistic_month_sent_voice);
        monthReceiveMessages = (TextView) findViewById(R.id.tv_statistic_month_receive_messages);
        monthReceiveText = (TextView) findViewById(R.id.tv_statistic_month_receive_text);
        monthReceiveVoice = (TextView) findViewById(R.id.tv_statistic_month_receive_voice);
        totalSendMessage = (TextView) findViewById(R.id.tv_statistic_total_send_message);
        totalSendText = (TextView) findViewById(R.id.tv_statistic_total_send_text);
        totalSendVoice = (TextView) findViewById(R.id.tv_statistic_total_send_voice);
        totalReceiveMessage = (TextView) findViewById(R.id.tv_statistic_total_receive_message);
        totalReceiveText = (TextView) findViewById(R.id.tv_statistic_total_receive_text);
        totalReceiveVoice = (TextView) findViewById(R.id.tv_statistic_total_receive_voice);
        autoBootCheck = (CheckBox) findViewById(R.id.statistic_autoboot);
        // The listener is attached before init sets the checked state, so that setChecked call
        // also reaches the listener when it changes the state.
        autoBootCheck.setOnCheckedChangeListener(new AutoReceiveCheckListener(this));

    }

    /**
     * Declared after the methods, but assigned in onCreate and read at the end of init.
     */
    CheckBox autoBootCheck;
}
