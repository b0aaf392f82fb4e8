/*
 * Generates synthetic contraction data: an early labor stage followed by an active one, with
 * durations and intervals drawn at random within each stage's bounds. The time field carries the
 * running clock from one stage into the next. At the end every contraction is shifted so that the
 * last one stops at the current time. The result is oldest first, and no ids are set.
 */
package ch.cynotro.contractions.dao;

import ch.cynotro.contractions.model.Contraction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestDao {

	/**
	 * Bounds are given in seconds, and the setters store them in milliseconds.
	 */
	private static class LaborStage {
		private String name;
		private int minStageDuration;
		private int maxStageDuration;
		public void setStageDuration(int minStageDuration, int maxStageDuration) {
			this.minStageDuration = minStageDuration * 1000;
			this.maxStageDuration = maxStageDuration * 1000;
		}
		private int minDuration;
		private int maxDuration;
		public void setContractionDuration(int minDuration, int maxDuration) {
			this.minDuration = minDuration * 1000;
			this.maxDuration = maxDuration * 1000;
		}
		private int minInterval;
		private int maxInterval;
		public LaborStage(String name) {
			this.name = name;
		}
		public void setContractionInterval(int minInterval, int maxInterval) {
			this.minInterval = minInterval * 1000;
			this.maxInterval = maxInterval * 1000;
		}
	}

	private long time;

	private List<Contraction> getStageContractions(LaborStage stage, double factor) {
		List<Contraction> result = new ArrayList<Contraction>();
		// factor picks the stage length between its bounds. With factor 0.25 the early stage lasts
		// 7,200,000 + 14,400,000 × 0.25 = 10,800,000 ms.
		int stageDuration = stage.minStageDuration + ((int) Math.round((stage.maxStageDuration - stage.minStageDuration) * factor));
		for (int c = 0; c < stageDuration;) {
			Contraction contraction = new Contraction();
			double stageProgression = ((double) c) / stageDuration;
			// The duration weight moves from the range [0, 0.5) at the stage start to [0.5, 1.5)
			// near its end, so later contractions get longer and can exceed maxDuration. At the
			// start with a random draw of 0.5, early labor gives 30,000 + 30,000 × 0.25 = 37,500
			// ms.
			double durationDelta = 0.5 * (stageProgression + Math.random() * (1 + stageProgression));
			int contractionDuration = stage.minDuration + ((int) Math.round((stage.maxDuration - stage.minDuration) * durationDelta));
			// The interval weight goes the other way, from [0.5, 1.5) at the start to [0, 0.5)
			// near the end, so contractions come closer together. With a draw of 0.5 at the start,
			// early labor waits 300,000 + 900,000 × 1.0 = 1,200,000 ms.
			double intervalDelta = 0.5 * (1 - stageProgression) + Math.random() * (1 - 0.5 * stageProgression);
			int contractionInterval = stage.minInterval + ((int) Math.round((stage.maxInterval - stage.minInterval) * intervalDelta));
			
			contraction.setStart(new Date(time));
			contraction.setStop(new Date(time + contractionDuration));
			result.add(contraction);
			// c tracks time within the stage and ends the loop once it reaches stageDuration. time
			// advances by the same amount, so the next stage continues from here.
			c += contractionInterval;
			time += contractionInterval;
		}
		return result;
	}
	
	public List<Contraction> getTestContractions() {
		List<Contraction> result = new ArrayList<Contraction>();
		
		// One factor below 0.4 is used for both stages, so each stage stays in the lower part of
		// its duration range.
		double factor = Math.random() * 0.4;
		this.time = 0;
		
		LaborStage early = new LaborStage("early labor");
		early.setStageDuration(7200, 21600);
		early.setContractionDuration(30, 60);
		early.setContractionInterval(300, 1200);
		List<Contraction> contractions = getStageContractions(early, factor);
		result.addAll(contractions);

		LaborStage active = new LaborStage("active labor");
		active.setStageDuration(7200, 12600);
		active.setContractionDuration(45, 60);
		active.setContractionInterval(120, 300);
		contractions = getStageContractions(active, factor);
		result.addAll(contractions);
		
		// This offset moves the last stop onto the current time and is applied to every start and
		// stop.
		long delta = System.currentTimeMillis() - result.get(result.size() - 1).getStop().getTime();
		for (int i = 0; i < result.size(); i++) {
			long start = result.get(i).getStart().getTime() + delta;
			long stop = result.get(i).getStop().getTime() + delta;
			result.get(i).setStart(new Date(start));
			result.get(i).setStop(new Date(stop));
		}
		return result;
	}

}
