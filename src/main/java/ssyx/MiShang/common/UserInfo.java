/*
 * Names five user profile fields as constants of an enum.
 */
package ssyx.MiShang.common;

public enum UserInfo {
	name,
	city,
	gender,
	signature,
	avatar_path
}
