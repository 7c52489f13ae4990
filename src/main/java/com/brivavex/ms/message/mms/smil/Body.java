/*
 * Ordered list of Par entries that is read and changed by position.
 */
package com.brivavex.ms.message.mms.smil;

public interface Body extends SmilObject {
	public Par[] getPar();

	public Par getPar(int Index);

	public Par putPar(int Index, Par N);

	public void addPar(int Index, Par N);

	public Par removePar(int Index);
}
