/*
 * Plain holder for one water-broke event: an id, a time and a free-text note. The id stays 0 until
 * setId is called, which WaterBrokeDao does after construction.
 */
package ch.cynotro.contractions.model;

import java.util.Date;

public class WaterBroke {

	private int id;
	private Date time;
	private String note;

	public WaterBroke() {
	}

	public WaterBroke(Date time, String note) {
		this.time = time;
		this.note = note;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getId() {
		return id;
	}

	public Date getTime() {
		return time;
	}

	public String getNote() {
		return note;
	}

	@Override
	public String toString() {
		return "WaterBroke[" + id + "/" + time + "/" + note + "]";
	}

}
