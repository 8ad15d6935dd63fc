/*
 * Pairs a filter name with whether that option is checked.
 */
package ru.rennezo.beat24.objects;

public class AtmFilterObject {
	public String	name;
	public boolean	isChecked;

	public AtmFilterObject(boolean isChecked, String name) {
		this.isChecked = isChecked;
		this.name = name;
	}

}
