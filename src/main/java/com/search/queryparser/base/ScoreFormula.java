/*
 * Holds a scoring rule as plain serializable data: a dimension scorer name, a factor, and a Param
 * that lists per-field settings together with a minimum score. It only stores and returns values
 * through getters and setters and computes nothing itself.
 */
package com.search.queryparser.base;

import java.io.Serializable;
import java.util.List;

public class ScoreFormula implements Serializable {
	private String dimensionScorer;
	private double factor;
	private Param param;
	
	public String getDimensionScorer() {
		return dimensionScorer;
	}

	public double getFactor() {
		return factor;
	}

	public Param getParam() {
		return param;
	}

	public void setDimensionScorer(String dimensionScorer) {
		this.dimensionScorer = dimensionScorer;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public void setParam(Param param) {
		this.param = param;
	}

	public static class Param implements Serializable {
		private List<Field> fields;
		/**
		 * Primitive double, so an unset minScore here reads as 0.0.
		 */
		private double minScore;
		public List<Field> getFields() {
			return fields;
		}
		public double getMinScore() {
			return minScore;
		}
		public void setFields(List<Field> fields) {
			this.fields = fields;
		}
		public void setMinScore(double minScore) {
			this.minScore = minScore;
		}		
	}
	
	public static class Field implements Serializable {
		private String name;
		/**
		 * canOmit defaults to false.
		 */
		private boolean canOmit;
		/**
		 * Field uses boxed Double for its scores, so unset values stay null rather than 0.0, and
		 * unboxing a null from getMinScore() or getTotalHitIncreaseWeight() into a double throws
		 * NullPointerException.
		 */
		private Double minScore;
		private Double totalHitIncreaseWeight;
		public Double getMinScore() {
			return minScore;
		}
		public String getName() {
			return name;
		}
		public Double getTotalHitIncreaseWeight() {
			return totalHitIncreaseWeight;
		}
		public boolean isCanOmit() {
			return canOmit;
		}
		public void setCanOmit(boolean canOmit) {
			this.canOmit = canOmit;
		}
		public void setMinScore(Double minScore) {
			this.minScore = minScore;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setTotalHitIncreaseWeight(Double totalHitIncreaseWeight) {
			this.totalHitIncreaseWeight = totalHitIncreaseWeight;
		}
	}	
}
