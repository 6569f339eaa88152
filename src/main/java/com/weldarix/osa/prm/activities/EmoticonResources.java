/*
 * Maps emoticon positions to drawable resource ids: the array fixes the order, and each named
 * index field gives one picture's position in it.
 */
package com.weldarix.osa.prm.activities;

public final class EmoticonResources
{
  /**
   * Order matters: the index fields below point at positions here, so inserting an entry shifts
   * every later picture and the fields after it.
   */
  public static final int emoticonIds[] = { 
    R.drawable.emo_smile, R.drawable.emo_whistle, R.drawable.emo_lol, R.drawable.emo_impish,
    R.drawable.emo_woo, R.drawable.emo_question, R.drawable.emo_adore, R.drawable.emo_cool,
    R.drawable.emo_kiss, R.drawable.emo_pudently, R.drawable.emo_kissed, R.drawable.emo_thumbsup,
    R.drawable.emo_dizzy, R.drawable.emo_exclamation, R.drawable.emo_stop, R.drawable.emo_cry,
    R.drawable.emo_sad, R.drawable.emo_frown, R.drawable.emo_sick, R.drawable.emo_coffeeheart,
    R.drawable.emo_present, R.drawable.emo_sunny, R.drawable.emo_rainbow, R.drawable.emo_rain
   };
  public static int smileIndex = 0;
  public static int whistleIndex = 1;
  public static int lolIndex = 2;
  public static int impishIndex = 3;
  public static int wooIndex = 4;
  public static int questionIndex = 5;
  public static int adoreIndex = 6;
  public static int coolIndex = 7;
  public static int kissIndex = 8;
  public static int pudentlyIndex = 9;
  public static int kissedIndex = 10;
  public static int thumbsupIndex = 11;
  public static int dizzyIndex = 12;
  public static int exclamationIndex = 13;
  public static int stopIndex = 14;
  public static int cryIndex = 15;
  public static int sadIndex = 16;
  public static int frownIndex = 17;
  public static int sickIndex = 18;
  public static int coffeeheartIndex = 19;
  public static int presentIndex = 20;
  public static int sunnyIndex = 21;
  public static int rainbowIndex = 22;
  public static int rainIndex = 23;

  /**
   * Returns the drawable at the position, e.g. getEmoticonId(cryIndex) reads emoticonIds[15],
   * R.drawable.emo_cry; an index outside 0 to 23 throws ArrayIndexOutOfBoundsException.
   */
  public static int getEmoticonId(int index)
  {
    return emoticonIds[index];
  }
}
