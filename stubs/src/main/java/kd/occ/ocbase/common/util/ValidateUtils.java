// Stand-in for the base module: format checks.
package kd.occ.ocbase.common.util;

import java.util.regex.Pattern;

import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.status.PhoneType;

public final class ValidateUtils {
	private static final Pattern MOBILE = Pattern.compile("^(\\+?86-?)?1[3-9]\\d{9}$");
	private static final Pattern LANDLINE = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");

	private ValidateUtils() {
	}

	/** ALL accepts a mobile (11 digits from 13x to 19x) or a landline (optional area code and extension). */
	public static CheckResult validPhoneNum(PhoneType type, String phone) {
		String p = phone == null ? "" : phone.trim();
		if (type == PhoneType.ALL && (MOBILE.matcher(p).matches() || LANDLINE.matcher(p).matches())) {
			return CheckResult.returnTrue();
		}
		return CheckResult.returnFalse("格式不正确，请输入手机号或固定电话。");
	}
}
