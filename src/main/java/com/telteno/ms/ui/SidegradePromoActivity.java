package com.telteno.ms.ui;

import com.telteno.ms.R;

/**
 * Offers the full product to a promo user.
 */
public class SidegradePromoActivity extends MessageActivity {

    public SidegradePromoActivity() {
        super(R.string.sidegrade_title, R.string.sidegrade_text);
    }
}
