package com.elmelia.ads.mediation;

/**
 * Holds the session state names and the flag that forces landscape while a VPAID ad loads (true).
 */
class SessionStateHolder {
	enum SessionState {
		ad_session_in_progress, ad_session_not_started, error, completed, cancelled
	}

	static boolean forceLandscape = true;
}
