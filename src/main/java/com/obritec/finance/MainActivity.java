/*
 * Launches the app through Capacitor's BridgeActivity, adding no behaviour of its own.
 */
package com.obritec.finance;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
