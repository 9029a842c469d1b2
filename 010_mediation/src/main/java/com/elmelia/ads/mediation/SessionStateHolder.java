package com.elmelia.ads.mediation;

/**
 * Holds the session state names and a global enabled flag that starts as true.
 */
class SessionStateHolder {
	enum SessionState {
		ad_session_in_progress, ad_session_not_started, error, completed, cancelled
	}

	static boolean enabled = true;
}
