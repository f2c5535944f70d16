package vi.testenv.nodsl.base.util.info;

/**
 * Tells whether the code runs inside a test case, set by the system property {@code testCaseRun}.
 */
public final class TestRunInfo {

	private TestRunInfo() {
	}

	/** @return whether the system property {@code testCaseRun} is {@code true} */
	public static boolean isTestCaseRun() {
		// True only for "true" in any letter case; an unset property or any other text gives
		// false. It is read on every call.
		return Boolean.getBoolean("testCaseRun"); //$NON-NLS-1$
	}
}
