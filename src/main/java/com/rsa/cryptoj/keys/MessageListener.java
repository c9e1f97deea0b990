package com.rsa.cryptoj.keys;

import java.io.Serializable;

/**
 * Listener with seventeen numbered message callbacks. It is Serializable, so implementations can
 * be serialized with the object that holds them.
 */
public interface MessageListener extends Serializable
{
	public void onMessage1(String msg);

	public void onMessage2(String msg);

	public void onMessage3(String msg);

	public void onMessage4(String msg);

	public void onMessage5(String msg);

	public void onMessage6(String msg);

	public void onMessage7(String msg);

	public void onMessage8(String msg);

	public void onMessage9(String msg);

	public void onMessage10(String msg);

	public void onMessage11(String msg);

	public void onMessage12(String msg);

	public void onMessage13(String msg);

	public void onMessage14(String msg);

	public void onMessage15(String msg);

	public void onMessage16(String msg);

	public void onMessage17(String msg);
}
