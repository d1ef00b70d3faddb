/*
 * Reports whether the client's selected language code starts with "zh", ignoring case.
 */
package org.zenmerio.rvp.client.util;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/** The client's UI language, for texts the code picks in Chinese or English itself. */
public final class RVP_LangHelper {
    private RVP_LangHelper() {
    }

    /** True when the selected language is a Chinese one (zh_cn, zh_tw, zh_hk...). */
    public static boolean isChineseUi() {
        String code = Minecraft.m_91087_().m_91102_().m_264236_();
        // A null code counts as not Chinese.
        return code != null && code.toLowerCase(Locale.ROOT).startsWith("zh");
    }
}
