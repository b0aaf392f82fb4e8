package ch.cynotro.contractions.model;

import java.util.Date;

/**
 * One contraction: a start, a stop (null while it runs), a pain level and a note.
 */
public class Contraction {

	private long id;
	private Date start;
	private Date stop;
	private int pain;
	private String note;

	public void setId(long id) {
		this.id = id;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public void setStop(Date stop) {
		this.stop = stop;
	}

	public void setPain(int pain) {
		this.pain = pain;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getId() {
		return id;
	}

	public Date getStart() {
		return start;
	}

	public Date getStop() {
		return stop;
	}

	public int getPain() {
		return pain;
	}

	public String getNote() {
		return note;
	}

}
