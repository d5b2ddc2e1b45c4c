package com.sydarex.emoji.keyboard.theme.combo;

/**
 * KM and MK are separate constants, so the order of letters in a name matters.
 */
public class KeyCombos {

    public static enum KeyCombo {
        K,
        M,
        C,
        T,

        KM,
        KC,
        MK,
        MC,
        CK,
        CM,

        KT,
        MT,
        CT,

        KMC,
        KCM,
        MKC,
        MCK,
        CKM,
        CMK,

        KMT,
        KMCT
    }
}
