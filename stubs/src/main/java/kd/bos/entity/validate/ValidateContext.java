// Stand-in for the host platform: what the validators of one operation share.
package kd.bos.entity.validate;

public class ValidateContext {

	private final ValidateResultCollection validateResults = new ValidateResultCollection();

	public ValidateResultCollection getValidateResults() {
		return validateResults;
	}
}
