package unnamed;

public final class ThreadPoolHolder
{
	public final Executor2 executorConfig;
	public final int threadCount;

	public ThreadPoolHolder( final Executor2 exec )
	{
		this.executorConfig = exec;
		threadCount = Math.max( 4 , Runtime.getRuntime().availableProcessors() - 2 );
	}
}
