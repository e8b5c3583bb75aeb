// Stand-in for Play services' app indexing Action: a type, the Thing acted on and a status.
package com.google.android.gms.appindexing;

public final class Action {

	public static final String TYPE_VIEW = "http://schema.org/ViewAction";
	public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

	private final String mType;
	private final Thing mObject;
	private final String mActionStatus;

	private Action(String type, Thing object, String actionStatus) {
		mType = type;
		mObject = object;
		mActionStatus = actionStatus;
	}

	public static final class Builder {

		private final String mType;
		private Thing mObject;
		private String mActionStatus;

		public Builder(String type) {
			mType = type;
		}

		public Builder setObject(Thing object) {
			mObject = object;
			return this;
		}

		public Builder setActionStatus(String status) {
			mActionStatus = status;
			return this;
		}

		/**
		 * Builds with no object set; the library's build requires setObject first.
		 */
		public Action build() {
			return new Action(mType, mObject, mActionStatus);
		}
	}
}
