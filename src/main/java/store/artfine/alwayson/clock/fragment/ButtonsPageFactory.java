/*
 * Builds one page of the button pager, chosen by the page index in its arguments. Index 1 inflates
 * the main layout with battery and arrow icons, and any other index inflates the tools layout. The
 * main page creates a BatteryEngine bound to the activity's pager and its battery views. It also
 * publishes itself through a static weak reference that the power receiver uses to reach its
 * activity. Tools pages hand their icons to a ToolsEngine. Lifecycle callbacks later refresh tool
 * states and battery icons on resume, turn the flashlight off on stop and clear ToolsEngine
 * instances when the view is destroyed.
 */
package store.artfine.alwayson.clock.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.common.AppSettings;
import store.artfine.alwayson.clock.common.DialogUtils;
import store.artfine.alwayson.clock.engine.BatteryEngine;
import store.artfine.alwayson.clock.engine.ToolsEngine;
import store.artfine.alwayson.clock.theme.ThemeLoader;

public class ButtonsPageFactory extends Fragment {


    /**
     * Set only by a main page in onCreateView, so it points at the most recently created main
     * page. Because the reference is weak, the fragment can still be collected, after which
     * getInstance returns null, as it also does before any main page exists.
     */
    private static WeakReference<ButtonsPageFactory> instance;
    public static ButtonsPageFactory getInstance() {
        return instance!=null ? instance.get() : null;
    }

    //хранение флаг главная ли
    boolean isMain;
    /**
     * Page index taken from the arguments: 1 means the main page, and for a tools page the test
     * mode == 0 becomes the boolean passed to ToolsEngine.create.
     */
    int mode;


    /*обработчик нажатия на стрелочки*/
    View.OnClickListener arrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Arrows do nothing until a BatteryEngine has been given a pager.
            if (BatteryEngine.instance.pager == null) return;
            // The left arrow jumps to page 0, and any other clicked view, here the right arrow,
            // jumps to page 2, the pages on either side of the main page at index 1.
            BatteryEngine.instance.pager.setCurrentItem(v.getId() == R.id.ivArrowLeft ? 0 : 2, true);
        }
    };




    /*********************************************************
     * Обработчик нажатия на иконку батареи
     * 1. Включение/выключение отображения процентов
     * 2. Запись настройки
     * 3. Вызов обновления иконки батареи  (в BatteryEngine)
     *********************************************************/
    public View.OnClickListener batteryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean currentBatteryPercent = AppSettings.getBatteryPercent(getActivity());
            // A null view marks a refresh-only call, as made by onResume, and leaves the setting
            // untouched. A real click flips the stored percent flag, for example true to false,
            // before refreshIcons reads it.
            if (view != null){//отсекаем вызов при восстановлении состояния
                AppSettings.putBoolean(getActivity(), AppSettings.batteryPercent, !currentBatteryPercent);
            }
            // Runs for both real clicks and null refresh calls, so BatteryEngine.instance has to
            // exist here; onResume catches the NullPointerException when it does not.
            BatteryEngine.instance.refreshIcons();
            System.gc();
        }
    };




    //сборка на основе режима
    public static ButtonsPageFactory newInstance(int page) {
        // The page goes in the arguments Bundle, which Android keeps when it rebuilds the
        // fragment with the no-argument constructor.
        ButtonsPageFactory f = new ButtonsPageFactory();
        Bundle args = new Bundle();
        args.putInt("page", page);
        f.setArguments(args);
        return f;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on the arguments written by newInstance; the page index picks both the layout and
        // the branch taken in onViewCreated.
        mode = getArguments().getInt("page");
        isMain = mode == 1;
        DialogUtils.logWarning("get Main frag: " + isMain);
        if (isMain) {
            // Only the main page registers itself, so ScreenReceiver can find the clock activity
            // through getInstance.
            instance = new WeakReference<>(this);
        }
        DialogUtils.logError("***onCreateView");
        return inflater.inflate(isMain ?
                        R.layout.fragment_main : R.layout.fragment_tools
                , null);
    }
    private ToolsEngine toolsController;
    @Override public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        DialogUtils.logError("***onViewCreated");

        if (isMain) {
            final ImageView ivBattery = (ImageView) v.findViewById(R.id.ivBattery);
            final ImageView ivBatteryPercent = (ImageView) v.findViewById(R.id.ivBatteryPercent);
            final ImageView ivBatteryCharging = (ImageView) v.findViewById(R.id.ivBatteryCharging);
            ivBattery.setOnClickListener(batteryClickListener);
            final ImageView ivArrowLeft = (ImageView) v.findViewById(R.id.ivArrowLeft);
            final ImageView ivArrowRight = (ImageView) v.findViewById(R.id.ivArrowRight);
            ivArrowLeft.setOnClickListener(arrowClickListener);
            ivArrowRight.setOnClickListener(arrowClickListener);
            // The pager is looked up through getActivity(), not in this fragment's own view v.
            final ViewPager pager = (ViewPager) getActivity().findViewById(R.id.vpButtons);
            // The new engine is not stored here; the next line and other code reach it through the
            // static BatteryEngine.instance, so it must be built before refreshAll is called.
            new BatteryEngine(pager, ivBattery, ivBatteryPercent, ivBatteryCharging);
            BatteryEngine.instance.refreshAll();
            // Applies the themed arrow backgrounds and the charging image now that this fragment's
            // view is attached.
            updateIcons();
        } else {
            ImageView mIvBluetooth = (ImageView) v.findViewById(R.id.ivBluetooth);
            ImageView mIvWifi = (ImageView) v.findViewById(R.id.ivWifi);
            ImageView mIvSettings = (ImageView) v.findViewById(R.id.ivSettings);
            ImageView mIvLight = (ImageView) v.findViewById(R.id.ivLight);
            ImageView mIvSound = (ImageView) v.findViewById(R.id.ivSound);
            // Only tools pages keep a controller, so onResume can re-check switch states and
            // onStop can turn off the flashlight; it stays null on the main page.
            toolsController = ToolsEngine.create(mode == 0,
                    mIvBluetooth, mIvWifi, mIvSettings, mIvLight, mIvSound);
            updateSettingsIcon();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        DialogUtils.logWarning("onResume frag");

        /** обновление состояний переключателей местоположение, bluetooth, wifi */
        if (toolsController != null) toolsController.checkStates(getActivity());

        // Calls the battery listener with a null view, which redraws the battery icons without
        // toggling the percent setting. A NullPointerException, such as when no BatteryEngine
        // exists yet, is logged and swallowed so resuming continues.
        try {
            batteryClickListener.onClick(null);//сброс значения батареи
        } catch (NullPointerException e){
            DialogUtils.logError("Ошибка при попытке сбросить значение батареи" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DialogUtils.logWarning("onPause FragTools");
    }

    @Override
    public void onStop() {
        super.onStop();
        DialogUtils.logWarning("onStop FragTools");
        // Has an effect only on tools pages, since the main page never gets a controller, and
        // keeps the flashlight from staying lit after the page stops.
        if (toolsController != null) toolsController.turnOffFlashlight();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called by every page type, the main page included, each time its view is destroyed.
        ToolsEngine.clearInstances();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogUtils.logWarning("onDestroy FragTools");
    }

    private void updateSettingsIcon() {
        View v = getView();
        // Returns before the view exists; otherwise the settings icon gets a drawable built by
        // ThemeLoader from the settings_off and settings_on images.
        if (v == null) return;
        ImageView ivSettings = (ImageView) v.findViewById(R.id.ivSettings);
        ivSettings.setBackground(ThemeLoader.createStateDrawable
                (getActivity(), R.drawable.settings_off, R.drawable.settings_on));
    }

    //обновление затронет батарею
    public void updateIcons(){
        // Does nothing once the view is gone; otherwise it reapplies theme images for whichever
        // page type this is.
        View v = getView();
        if(v==null) return;
        ImageView ivArrowLeft = null;
        ImageView ivArrowRight = null;

        if (isMain) {
            ivArrowLeft = (ImageView) v.findViewById(R.id.ivArrowLeft);
            ivArrowRight = (ImageView) v.findViewById(R.id.ivArrowRight);
            ImageView ivBatteryCharging = (ImageView) v.findViewById(R.id.ivBatteryCharging);
            // On the main page only the charging image and the arrows are reset; the battery level
            // images are left to BatteryEngine.
            ivBatteryCharging.setBackgroundResource(R.drawable.charging);
            ivArrowLeft.setBackground(ThemeLoader.getThemeDrawable( getActivity(), R.drawable.arrow_left ) );
            ivArrowRight.setBackground(ThemeLoader.getThemeDrawable( getActivity(), R.drawable.arrow_right ) );
        }else {
            ImageView ivBluetooth = (ImageView) v.findViewById(R.id.ivBluetooth);
            ImageView ivWifi = (ImageView) v.findViewById(R.id.ivWifi);
            ImageView ivLight = (ImageView) v.findViewById(R.id.ivLight);
            ImageView ivSound = (ImageView) v.findViewById(R.id.ivSound);

            // Each tool's on/off state is read from its view tag, which must hold a Boolean when
            // set. A missing tag counts as off, so the off image is shown.
            boolean isLight = ivLight.getTag() != null && (Boolean)ivLight.getTag();
            boolean isBluetooth = ivBluetooth.getTag() != null && (Boolean)ivBluetooth.getTag();
            boolean isWifi = ivWifi.getTag() != null && (Boolean)ivWifi.getTag();
            boolean isSound = ivSound.getTag() != null && (Boolean)ivSound.getTag();


            ivBluetooth.setBackground(ThemeLoader.getThemeDrawable( getActivity(), isBluetooth ? R.drawable.bluetootch_on : R.drawable.bluetootch_off ) );
            ivWifi.setBackground(ThemeLoader.getThemeDrawable( getActivity(), isWifi ? R.drawable.wifi_on : R.drawable.wifi_off ) );
            ivLight.setBackground(ThemeLoader.getThemeDrawable( getActivity(), isLight ? R.drawable.light_on : R.drawable.light_off ) );
            ivSound.setBackground(ThemeLoader.getThemeDrawable(getActivity(), isSound ? R.drawable.sound_on : R.drawable.sound_off));
            // The settings icon is rebuilt as well, so a theme change also reaches it on tools
            // pages.
            updateSettingsIcon();
            DialogUtils.logWarning("Установка background на фрагмент Tools");
        }
    }


}
