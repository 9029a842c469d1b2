// Stand-in for the Vungle SDK (outside code, not served here): only what the Vungle adapter calls.
package com.vungle.warren;

public class AdConfig {}
