/*
 * Pairs an executor configuration with a thread count sized from the CPU count.
 */
package unnamed;

public final class ThreadPoolHolder
{
	public final Object executorConfig;
	public final int threadCount;

	public ThreadPoolHolder( final Object exec )
	{
		this.executorConfig = exec;
		// Never below 4: 8 processors give 6, and 4 processors give 4.
		threadCount = Math.max( 4 , Runtime.getRuntime().availableProcessors() - 2 );
	}
}
