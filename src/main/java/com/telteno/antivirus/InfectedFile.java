/*
 * Stores one detection result: name, path, infection name, category, archive flag and a free-form
 * note. Both constructors compute a cached rank from the archive flag and whether category equals
 * 2. compareTo sorts by that rank, then by path for archive entries or by name for direct ones.
 * The note is not written to the parcel, so it is lost when the object crosses a Parcel.
 */
package com.telteno.antivirus;

import android.os.Parcel;
import android.os.Parcelable;

public class InfectedFile implements Parcelable, Comparable {
	/**
	 * The numeric value of each level is its sort position: direct low 1, direct high 2, archive
	 * high 3, archive low 4.
	 */
	public static final class RankLevel {
		public static final int DIRECT_LOW  = 1;
		public static final int DIRECT_HIGH = 2;
		public static final int ARCHIVE_HIGH = 3;
		public static final int ARCHIVE_LOW = 4;
		private static final int[] levels   = {
			DIRECT_LOW, DIRECT_HIGH, ARCHIVE_HIGH, ARCHIVE_LOW
		};
		
		public static int[] values() {
			// Returns a copy so callers cannot change the shared array.
			return levels.clone();
		}
		
		protected RankLevel() {}
	}
	
	public String note;
	
	// Identity
	public final String name;
	public final String path;
	public final String infectionName;
    public final boolean inArchive;
    public final int category;
    
    // Helpers
	private final int rank;
    
    // Parcelable
    
	public static final Parcelable.Creator<InfectedFile> CREATOR =
		new Parcelable.Creator<InfectedFile>() {
			@Override public InfectedFile createFromParcel(Parcel source) {
				return new InfectedFile(source);
			}

			@Override public InfectedFile[] newArray(int size) {
				return new InfectedFile[size];
			}
	};
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public int describeContents() {
    	return 0;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor: category, name, path, infectionName, then
		// the archive flag as an int.
		dest.writeInt(category);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(infectionName);
		dest.writeInt(inArchive ? 1 : 0);
    }
    
    // Comparable
  
	@Override
	public int compareTo(Object another) {
		// Casting means comparing against any other type throws ClassCastException.
		InfectedFile vfi = (InfectedFile) another;
		
		// Primary: lower rank comes first
		int lhsRank = this.rank - 1;
		int rhsRank = vfi.rank - 1; 
		if(lhsRank != rhsRank) {
			// The offsets cancel, and signum keeps the result at -1, 0 or 1. For example, direct
			// high (2) against archive high (3) gives -1, so the direct file sorts first.
			return Integer.signum(lhsRank - rhsRank);
		}
		
		// Secondary: natural string order
		if(this.inArchive) {
			return this.path.compareTo(vfi.path); // archive, by path 
		} else {
			return this.name.compareTo(vfi.name); // direct, by name			
		}
	}    
    
	// Constructor
	
	public InfectedFile(String aName, String aPath, String aInfection, int aCategory, int someArchive) {
		// Data
		name = aName;
		path = aPath;
		// Only exactly 1 means archived; 0, 2 or any other value is treated as a direct file.
		inArchive = someArchive == 1;
		infectionName = aInfection;
		category = aCategory;
		// Rank is computed once and cached
		rank = computeRank();
	}
	
	private InfectedFile(Parcel source) {
		// Data
		category = source.readInt();
		name = source.readString();
		path = source.readString();
		infectionName = source.readString();
		inArchive = source.readInt() == 1;
		// Rank is computed once and cached
		rank = computeRank();
	}
	
	// Private
	
	private int computeRank() {
		if (inArchive) {
			// Category 2 maps to the high level in both branches; every other category maps to
			// low.
			if (category == 2) {
				return RankLevel.ARCHIVE_HIGH;
			} else {
				return RankLevel.ARCHIVE_LOW;	
			}
		} else {
			if (category == 2) {
				return RankLevel.DIRECT_HIGH;
			} else {
				return RankLevel.DIRECT_LOW;
			}
		}
	}
}
