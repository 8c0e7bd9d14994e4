package com.pelvenor.detection;

public class State {
	private int[] map = null;
	private int width, height;
	private int average;
	
	public State(State prev) {
		map = prev.map.clone();
		width = prev.width;
		height = prev.height;
		average = prev.average;
	}
	
	public State(int[] o, int w, int h) {
		if (o == null)
			throw new NullPointerException();
		
		map = o.clone();
		width = w; height = h;
		average = 0; int ij = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				average += o[ij];
				ij++;
			}
		}
		average /= width * height;
	}

	public int[] getMap() {
		return map;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("h=" + height + " w=" + width + "\n");
		int ij = 0;
		for (int i = 0; i < height; i++) {
			result.append('|');
			for (int j = 0; j < width; j++) {
				result.append(map[ij]);
				result.append('|');
				ij++;
			}
			result.append("\n");
		}
		return result.toString();
	}

	public State clone() {
		State newObject = new State(this);
		return newObject;
	}
}
