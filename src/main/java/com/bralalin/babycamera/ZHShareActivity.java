package com.bralalin.babycamera;

/**
 * The share screen of Chinese locales.
 */
public class ZHShareActivity extends BaseShareActivity {
}
