/*
 * Narrows AutoCloseable.close so it throws no checked exception, so try-with-resources needs no
 * catch.
 */
package vellavex.operationsframework.mdf;

public interface UndoPolicyClosable  extends AutoCloseable {
	@Override
	public void close();
}
