/*
 * Reuses the base share screen's joining and sharing unchanged.
 */
package com.bralalin.babycamera;

public class ShareActivity extends BaseShareActivity {
}
