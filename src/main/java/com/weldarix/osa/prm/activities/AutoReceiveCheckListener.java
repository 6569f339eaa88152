/*
 * Handles the auto-receive check box on the statistics screen: checking it writes the auto-boot
 * setting at once, while unchecking it opens a confirmation dialog whose buttons go to
 * SaveSettingListener and CheckBoxConfirmListener.
 */
package com.weldarix.osa.prm.activities;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import com.weldarix.osa.prm.controller.PrmService;

final class AutoReceiveCheckListener implements CompoundButton.OnCheckedChangeListener {

    final StatisticActivity activity;

    AutoReceiveCheckListener(StatisticActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
        // The new state is recorded on the activity before any dialog opens; the setting itself is
        // written here only on the checked path.
        this.activity.pending = isChecked;
        if(this.activity.pending){
            PrmService.getInstance().getSettings().setAutoBoot(isChecked);
        }
        else{
            String confMsg = "以后开机将不会自动收取新消息，" + "您确定要关闭“自动收取新消息”的选项吗？";

            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage(confMsg);
            // Not cancelable, so the dialog can only be closed through one of its two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new SaveSettingListener(this));
            builder.setNegativeButton("取消", new CheckBoxConfirmListener(this));
            builder.show();
        }
    }
}
