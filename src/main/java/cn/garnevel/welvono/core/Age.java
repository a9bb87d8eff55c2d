/*
 * Holder for an age group's id and name, read through getters.
 */
package cn.garnevel.welvono.core;

public class Age {

	private int Id;
	private String Name;

	public int getId() {
		return Id;
	}
	public String getName() {
		return Name;
	}
}
