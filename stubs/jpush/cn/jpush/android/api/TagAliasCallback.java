/*
 * Stand-in for the push service SDK's alias callback (the SDK is not served by a package registry).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
