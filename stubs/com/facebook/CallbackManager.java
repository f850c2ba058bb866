// Stand-in for the Facebook sharing service's callback manager (the Facebook app can't be had here).
package com.facebook;

public interface CallbackManager {

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
			};
		}
	}
}
