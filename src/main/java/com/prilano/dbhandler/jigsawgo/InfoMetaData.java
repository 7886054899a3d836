/*
 * Holds the names and numbers that the provider, the helpers and the merge task share. The string
 * "progress" is used at once as the database file name, the table name and the URI path.
 * DATABASE_VERSION is compared with the version stored in preferences to decide whether the asset
 * is copied again and a merge runs.
 */
package com.prilano.dbhandler.jigsawgo;

import android.net.Uri;
import android.provider.BaseColumns;

public class InfoMetaData {

	public static final String DATABASE_NAME = "progress";
    public static final String DATABASE_NAME_TEMP = "progress_temp";

	public static final String AUTHORITY = "com.prilano.jigsawgo.provider.Info";

    /**
     * Raising this number makes the next provider start replace the installed file with the asset
     * and merge saved progress back into it.
     */
    public static final int DATABASE_VERSION = 4;

	private InfoMetaData() {
	}

	public static final class StageTableMetaData implements BaseColumns {

		private StageTableMetaData() {
		}

		public static final String TABLE_NAME = DATABASE_NAME;

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

        /**
         * Matched by Info as the grouped query over collection_nr.
         */
        public static final Uri COLLECTIONS_CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/collections");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.progress.progressdata";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.progress.progressdata";

		/**
		 * Info applies this when a query gives no sortOrder: first by order_id, then by
		 * image_number.
		 */
		public static final String DEFAULT_SORT_ORDER = "order_id ASC,image_number ASC";

        public static final String DEFAULT_SORT_ORDER_DESC = "order_id DESC,image_number DESC";

		public static final String CATEGORY_NUMBER = "categ_number";

        public static final String COLLECTION_NR = "collection_nr";

		public static final String IMAGE_NUMBER = "image_number";

		public static final String WAS_COMPLETED = "was_completed";

		public static final String PLACED = "placed";

        public static final String WIDTH = "width";

        public static final String HEIGHT = "height";

        public static final String ORDER_ID = "order_id";

        public static final String LOCKED = "locked";

        /**
         * The column name of the aggregate that Info returns when the first projection entry is
         * "max_order_id".
         */
        public static final String MAX_ORDER_ID = "max_order_id";
	}
}
