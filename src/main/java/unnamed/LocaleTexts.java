package unnamed;

import android.content.Context;

/**
 * The app speaks Chinese and English; any other language falls back to English.
 */
public final class LocaleTexts {
    /**
     * null or "system" follows the device's first configured locale. Any other setting is used as
     * given.
     */
    public static String resolveLanguage(Context context, String setting) {
        String language = setting == null || setting.equals("system")
                ? context.getResources().getConfiguration().getLocales().get(0).getLanguage() : setting;
        // "zh" stays "zh"; every other language, for example "fr", becomes "en".
        return language.equals("zh") ? "zh" : "en";
    }

    /**
     * disconnected picks the lost-link text; false picks the too-far text.
     */
    public static String alarmText(String language, boolean disconnected) {
        if (language.equals("zh")) {
            return disconnected ? "防丢器已断开连接，请检查随身物品" : "防丢器距离过远，请检查随身物品";
        }
        return disconnected ? "Tag disconnected, check your belongings" : "Tag too far away, check your belongings";
    }
}
