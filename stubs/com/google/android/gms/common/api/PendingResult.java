// Stand-in for Play services' PendingResult (the library is not served here): the stand-in's
// results are ready at once and go to the callback when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public void setResultCallback(ResultCallback<R> callback)
	{
		callback.onResult(mResult);
	}
}
