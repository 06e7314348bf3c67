/*
 * Holds one quiz level's cell and carries it between screens as a Parcelable. The public
 * constructor picks the picture. The Parcel constructor and writeToParcel move the four fields in
 * the same order, with the type stored by enum name, so a restored object shows the same picture
 * and keeps its time and wrong picks.
 */
package se.valvifen.cellatlas.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

/**
 * One cell of a quiz level: its type, the picture shown for it (one of the type's pictures, picked at random), the
 * time the level took and the wrong picks made on it.
 */
public class GameModelObject implements Parcelable {
  /**
   * Shared by every instance, so all levels draw from one sequence.
   */
  private static final Random RANDOM = new Random();

  private final CellAtlasModel mModel;
  private final int mImageRes;
  private long mTimeScore;
  private int mAttempts;

  public GameModelObject(Context context, CellAtlasModel model) {
    mModel = model;
    TypedArray images = context.getResources().obtainTypedArray(model.getCellImagesArrayResId());
    // nextInt(n) gives 0 to n-1, an index into the type's pictures: with five pictures, any of the
    // five can be chosen.
    mImageRes = images.getResourceId(RANDOM.nextInt(images.length()), 0);
    images.recycle();
  }

  private GameModelObject(Parcel in) {
    // Reads must follow writeToParcel's order: name, picture, time, wrong picks. valueOf throws on
    // a name that matches no constant.
    mModel = CellAtlasModel.valueOf(in.readString());
    mImageRes = in.readInt();
    mTimeScore = in.readLong();
    mAttempts = in.readInt();
  }

  public String getTitle(Context context) {
    return context.getString(mModel.getTitleResId());
  }

  public int getImageRes() {
    return mImageRes;
  }

  public CellAtlasModel getModel() {
    return mModel;
  }

  public long getTimeScore() {
    return mTimeScore;
  }

  public void setTimeScore(long timeScore) {
    mTimeScore = timeScore;
  }

  public int getAttempts() {
    return mAttempts;
  }

  public void setAttempts(int attempts) {
    mAttempts = attempts;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mModel.name());
    dest.writeInt(mImageRes);
    dest.writeLong(mTimeScore);
    dest.writeInt(mAttempts);
  }

  public static final Creator<GameModelObject> CREATOR = new Creator<GameModelObject>() {
    @Override
    public GameModelObject createFromParcel(Parcel in) {
      return new GameModelObject(in);
    }

    @Override
    public GameModelObject[] newArray(int size) {
      return new GameModelObject[size];
    }
  };
}
