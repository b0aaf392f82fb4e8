/*
 * Reads contractions from a UTF-8 CSV stream and formats single contractions as CSV lines in the
 * same column order. One line of look-ahead sits in lastStringRead, loaded by the constructor and
 * by reset. readContractions skips leading blank lines and the header, then parses rows until a
 * blank line or the end, running onItemFound after each row and stopping early once the attached
 * task is cancelled. A failure inside readLine is stored and rethrown on its next call.
 */
package ch.cynotro.contractions;

import android.os.AsyncTask;

import ch.cynotro.contractions.model.Contraction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContractionReader {

	private static final String MYSQL_DATETIME = "yyyy-MM-dd HH:mm:ss";

	private BufferedReader reader;
	private String lastStringRead;
	private Runnable onItemFound;
	private AsyncTask task;

	private IOException exception;

	public ContractionReader(InputStream is){
		try {
			this.reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			// The mark lets reset() rewind to the start while at most 8192 characters have been
			// read. BufferedReader allocates the whole read-ahead limit at once, so it stays small.
			reader.mark(8192);
			reset();
		}catch (IOException e) {
			exception = e;
		}
	}

	public void reset()throws IOException {
		exception = null;
		reader.reset();
		try{
			readLine();
		}
		catch (IOException e) {
			exception = e;
		}
	}

	/**
	 * Throws a failure stored earlier; a new failure is only stored, so the look-ahead keeps its
	 * old value and the exception surfaces on the next call.
	 */
	private void readLine()throws IOException {

		if(exception != null){
			throw exception;
		}

		try {
			lastStringRead = reader.readLine();
		}
		catch (IOException e) {
			exception = e;
		}
	}

	public Contraction readContraction() throws ParseException, IOException {
		Contraction c = getContractionForCsvLine(lastStringRead);
		// Advances straight through the reader, so an IOException here propagates at once instead
		// of being stored.
		lastStringRead = reader.readLine();
		return c;
	}

	public List<Contraction> readContractions() throws IOException, ParseException {
		// For example, with two empty lines, the header and two rows, this loop stops on the
		// header, the next readLine drops it, and the second loop parses both rows.
		while ( lastStringRead != null && lastStringRead.equals("") && (task == null || !task.isCancelled())) {
			readLine();
		}

		List<Contraction> contractions = new ArrayList<Contraction>();
		//skip header
		readLine();
		while (lastStringRead != null && !lastStringRead.equals("") && (task == null || !task.isCancelled())) {
			contractions.add(readContraction());
			if (onItemFound != null) {
				onItemFound.run();
			}
		}
		return contractions;
	}

	public String getCsvHeaderLine() {
		return "id,start,stop,pain,note\n";
	}

	public Contraction getContractionForCsvLine(String line) throws ParseException {
		// Columns follow getCsvHeaderLine: id, start, stop, pain, note. The note is last and keeps
		// its commas.
		String[] splitted = line.split(ContractionsApplication.CSV_SEPARATOR, 5);
		Contraction contraction = new Contraction();
		SimpleDateFormat mysqlDatetimeSdf = new SimpleDateFormat(MYSQL_DATETIME, Locale.US);
		contraction.setId(Long.parseLong(splitted[0]));
		contraction.setStart(mysqlDatetimeSdf.parse(splitted[1]));
		// getCsvLineForContraction writes a running contraction's missing stop as "null".
		contraction.setStop("null".equals(splitted[2]) ? null : mysqlDatetimeSdf.parse(splitted[2]));
		contraction.setPain(Integer.parseInt(splitted[3]));
		contraction.setNote(splitted[4]);
		return contraction;
	}

	/**
	 * String concatenation turns a missing start, stop or note into the text null; for the stop,
	 * getContractionForCsvLine reads that back as no stop time.
	 */
	public String getCsvLineForContraction(Contraction contraction) {
		SimpleDateFormat mysqlDatetimeSdf = new SimpleDateFormat(MYSQL_DATETIME, Locale.US);
		return contraction.getId() + ContractionsApplication.CSV_SEPARATOR
			   + (contraction.getStart() == null ? null : mysqlDatetimeSdf.format(contraction.getStart())) + ContractionsApplication.CSV_SEPARATOR
			   + (contraction.getStop() == null ? null : mysqlDatetimeSdf.format(contraction.getStop())) + ContractionsApplication.CSV_SEPARATOR + contraction.getPain()
			   + ContractionsApplication.CSV_SEPARATOR + contraction.getNote() + "\n";
	}

	public void setTask(AsyncTask task) {
		this.task = task;
	}

	public void setOnItemFound(Runnable onItemFound) {
		this.onItemFound = onItemFound;
	}

}
