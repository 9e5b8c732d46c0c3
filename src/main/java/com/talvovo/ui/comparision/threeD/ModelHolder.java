package com.talvovo.ui.comparision.threeD;

import android.content.Context;

import java.util.Observable;

import rajawali.Object3D;

/**
 * Model holding left and right model of the pair.
 * 
 *
 */
public class ModelHolder extends Observable{
		
		/**
		 * Empty constructor.
		 */
		private ModelHolder() {}

		private static ModelHolder instance = null;

		/**
		 * Tag to recognize this component in the logs.
		 */
		private static final String TAG = "ModelHolder";
		
		/**
		 * Return the current instance of the holder.
		 */
		public static ModelHolder getInstance() {
			// Created on first use; the check is not synchronized, so the first call should come
			// from a single thread.
			if(instance == null)
				instance = new ModelHolder();			
			return instance;
		}
		
		private Context context;
		private Object3D leftObject;
		private Object3D rightObject;
		
		/**
		 * Notifies the observers with the input parameter.
		 */
		public void loadedOneModel(int state) {
			// notifyObservers does nothing unless setChanged was called first, and it clears that
			// flag after notifying.
			setChanged();
			notifyObservers(state);
		}
		
		public void setContext(Context context) {
			this.context = context;
		}
}
