/*
 * Settings screen with three preferences: whether LTE may be used, the default channel (FM or TV)
 * and the color of comment text. Each control takes its starting state from PrefStore when the
 * view is built and writes the new value back to PrefStore when it changes. Changing the LTE
 * switch also sends a broadcast so other parts of the app can react to the new network setting.
 */
package com.zalmevo.tbs.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;

public class SettingsFragment extends BaseFragment  {
    private SwitchCompat lteSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        setupTopBar(view, com.igaworks.ssp.R.string.settings);
        setupLteSwitch(view);
        setupChannelButtons(view);
        setupColorPicker(view);

        return view;
    }

    // LTE 설정 스위치 설정
    private void setupLteSwitch(View view) {
        lteSwitch = view.findViewById(R.id.switch_use_lte);

        // The stored value is applied before the listener is attached, so setting the initial
        // state does not store the value again or send a broadcast.
        boolean useLte = PrefStore.getNetworkConfigValue(TbsApplication.getAppContext());
        lteSwitch.setChecked(useLte);

        lteSwitch.setOnCheckedChangeListener(this::setLteEnabled);
    }

    // LTE 스위치 상태 갱신
    public void refreshNetworkSwitchState(boolean isUseLTE) {
        // Needs the view to exist already; if the value differs from the switch's state, the
        // change listener fires, storing the value and sending the broadcast again.
        lteSwitch.setChecked(isUseLTE);
    }

    // LTE 설정 변경
    private void setLteEnabled(CompoundButton buttonView, boolean checked) {
        ListUtils.let(getActivity(), activity -> {
            PrefStore.setNetworkConfigValue(TbsApplication.getAppContext(), checked);
            final Intent intent = new Intent();
            // Receivers of this action read the "lte3g" extra, which is "on" when LTE is allowed
            // and "off" when it is not.
            intent.setAction("com.zalmevo.tbs.wifi.action");

            if(checked) {
                intent.putExtra("lte3g", "on");
            } else {
                intent.putExtra("lte3g", "off");
            }

            activity.sendBroadcast(intent);
        });
    }

    // 채널 버튼 설정
    private void setupChannelButtons(View view) {
        View fmButton = view.findViewById(R.id.btn_fm_channel);
        View tvButton = view.findViewById(R.id.btn_tv_channel);
        fmButton.setOnClickListener(fmView -> selectFmChannel(fmButton , tvButton, fmView));
        tvButton.setOnClickListener(tvView -> selectTvChannel(tvButton, fmButton, tvView));

        String channel = PrefStore.getDefaultChannel(TbsApplication.getAppContext());
        // Any stored value other than the FM channel string shows TV as selected.
        boolean isFM = AppUtils.equals(channel, getString(R.string.channel_fm));
        fmButton.setSelected(isFM);
        tvButton.setSelected(!isFM);
    }

    // FM 채널 버튼 클릭 핸들러
    private void selectFmChannel(View fmButton, View tvButton, View view) {
        // Stores the channel as the localized resource string, which setupChannelButtons later
        // compares against the same string.
        PrefStore.setDefaultChannel(view.getContext(), getString(R.string.channel_fm));
        fmButton.setSelected(true);
        tvButton.setSelected(false);
    }

    // TV 채널 버튼 클릭 핸들러
    private void selectTvChannel(View tvButton, View fmButton, View view) {
        PrefStore.setDefaultChannel(view.getContext(), getString(R.string.channel_tv));
        tvButton.setSelected(true);
        fmButton.setSelected(false);
    }

    // 댓글 색상 설정
    private void setupColorPicker(View view) {
        final Button button = view.findViewById(R.id.btn_color_picker);
        // The fixed palette the picker offers; a choice is later resolved by its position in this
        // array.
        final int colors[] = getResources().getIntArray(R.array.comment_text_color_array);

        int color = PrefStore.getCommentTextColor(requireContext());
        button.setTextColor(color);
        // The button shows the stored color as its text color, and tapping it opens the picker.
        button.setOnClickListener(view1 -> showColorPicker(colors, button, view1));
    }

    private void showColorPicker(final int[] colors, Button button, View view) {
        petrov.kristiyan.colorpicker.ColorPicker dialog = new petrov.kristiyan.colorpicker.ColorPicker(requireActivity());

        dialog.setColors(colors);
        dialog.setRoundColorButton(true);
        // Preselects the currently stored color in the picker.
        dialog.setDefaultColorButton(PrefStore.getCommentTextColor(requireContext()));
        dialog.setTitle(getString(R.string.comment_text_color_setting));
        dialog.show();
        dialog.setOnChooseColorListener(new petrov.kristiyan.colorpicker.ColorPicker.OnChooseColorListener() {
            @Override
            public void onChooseColor(int position, int color) {
                // Only a position inside the palette is accepted, and the color is taken from the
                // array rather than from the callback's color argument.
                if (position < colors.length && position >= 0) {
                    final int selectedColor = colors[position];
                    button.setTextColor(selectedColor);
                    // Saves the choice so setupColorPicker shows it next time the view is built.
                    PrefStore.setCommentTextColor(requireContext(), selectedColor);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
