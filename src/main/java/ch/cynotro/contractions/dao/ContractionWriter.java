/*
 * Writes contractions as CSV to an output stream, taking the header and each line from
 * ContractionDao. writeAttachment is the entry point: it writes the header, then every contraction
 * newest first, and always closes the stream. Matching methods write water-break rows through
 * WaterBrokeDao.
 */
package ch.cynotro.contractions.dao;

import android.content.Context;

import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.WaterBroke;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class ContractionWriter {

	private OutputStream os;
	private ContractionDao contractionDao;
	private WaterBrokeDao waterbrokeDao;
	
	public ContractionWriter(Context context, OutputStream os) {
		this.os = os;
		waterbrokeDao = new WaterBrokeDao(context);
		contractionDao = new ContractionDao(context);
	}
	
	/**
	 * Errors are printed and rethrown unchanged. The finally block closes the stream in every
	 * case, so the stream cannot be written after this call.
	 */
	public void writeAttachment() throws IOException, JSONException, ParseException {
		try {
			writeContractions();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		} catch (ParseException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}

	public void writeWaterBrokes() throws IOException, ParseException, JSONException {
		List<WaterBroke> waterbrokes = waterbrokeDao.getWaterBrokes();
		// No header is written when there are no water breaks, unlike writeContractions, which
		// always writes one.
		if (waterbrokes.size() <= 0) return;

		os.write(waterbrokeDao.getCsvHeaderLine().getBytes());
		Iterator<WaterBroke> iterator = waterbrokes.iterator();
		while (iterator.hasNext()) {
			writeWaterbroke(iterator.next());
		}		
	}
	
	public void writeWaterbroke(WaterBroke waterbroke) throws IOException {
		String line = waterbrokeDao.getCsvLineForWaterBroke(waterbroke);
		os.write(line.getBytes("UTF-8"));
	}
	
	public void writeContractions() throws IOException, JSONException, ParseException {
		os.write(contractionDao.getCsvHeaderLine().getBytes());
		Iterator<Contraction> iterator = contractionDao.getContractions().iterator();
		while (iterator.hasNext()) {
			writeContraction(iterator.next());
		}		
	}

	public void writeContraction(Contraction contraction) throws IOException {
		String line = contractionDao.getCsvLineForContraction(contraction);
		// getBytes() without an argument encodes with the platform default charset.
		os.write(line.getBytes());
	}

}
