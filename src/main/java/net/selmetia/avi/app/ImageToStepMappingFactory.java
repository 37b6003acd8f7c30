/*
 * Builds the lookups between image resource ids and the step attributes they show: how much of a
 * step is drawn, the breath state, the breath way, and combined state-and-way pairs for the active
 * image. The static initializer fills all four maps with style 0, mirrored. Each later call to
 * loadStyle swaps in fresh maps for all four static fields, so code that kept a reference to an
 * earlier map still sees the old contents.
 */
package net.selmetia.avi.app;

import net.selmetia.avi.app.Step.BreathState;
import net.selmetia.avi.app.Step.BreathWay;
import net.selmetia.avi.app.Step.Partiality;
import net.selmetia.avi.app.TwoWayMapping.ValuePair;

/**
 * Holds only static state; nothing depends on an instance.
 */
public class ImageToStepMappingFactory {
    /**
     * Partiality image ids, built the same way whatever style is chosen.
     */
    public static TwoWayMapping<Integer, Partiality> pMapping;
    public static TwoWayMapping<Integer, BreathState> bsMapping;
    public static TwoWayMapping<Integer, BreathWay> bwMapping;
    /**
     * Keys each combined image to the pair of breath state and way it shows; in both styles the
     * hold image is paired with the nose way.
     */
    public static TwoWayMapping<Integer, ValuePair<BreathState, BreathWay>> activeMapping;

    static{
        // Runs on first use of the class, so the maps are filled before any reader sees them; the
        // default is style 0 with the nostril images swapped.
        loadStyle(0, true);
    }
    /**
     * Rebuilds every map from scratch. Only style 1 selects the drawable set; 0 and every other
     * value fall to the mipmap set. With applyLikeMirror the left and right nostril images are
     * exchanged afterwards, so in style 0 nostrilLeft ends up showing R.mipmap.right and
     * nostrilRight shows R.mipmap.left.
     */
    public static void loadStyle(int style, boolean applyLikeMirror){
        pMapping = new TwoWayMapping<>();
        pMapping.put(R.drawable.ic_partial_whole, Partiality.entire);
        pMapping.put(R.drawable.ic_partial_half, Partiality.half);
        pMapping.put(R.drawable.ic_partial_third, Partiality.third);
        pMapping.put(R.drawable.ic_partial_quarter, Partiality.quarter);
        pMapping.put(R.drawable.ic_partial_fifth, Partiality.fifth);
        pMapping.put(R.drawable.ic_partial_sixth, Partiality.sixth);
        pMapping.put(R.drawable.ic_partial_seventh, Partiality.seventh);
        pMapping.put(R.drawable.ic_partial_eighth, Partiality.eighth);

        if(style == 1){
            bsMapping = new TwoWayMapping<>();
            bsMapping.put(R.drawable.ic_inhale, BreathState.inhale);
            bsMapping.put(R.drawable.ic_exhale, BreathState.exhale);
            bsMapping.put(R.drawable.ic_retain, BreathState.hold);

            bwMapping = new TwoWayMapping<>();
            bwMapping.put(R.drawable.ic_nose, BreathWay.nose);
            bwMapping.put(R.drawable.ic_nostril_left, BreathWay.nostrilLeft);
            bwMapping.put(R.drawable.ic_nostril_right, BreathWay.nostrilRight);
            bwMapping.put(R.drawable.ic_mouth, BreathWay.mouth);
            bwMapping.put(R.drawable.ic_mouth_compressed, BreathWay.mouthCompressed);

            activeMapping = new TwoWayMapping<>();
            activeMapping.put(R.drawable.ic_nostril_left_in, new  ValuePair<>(BreathState.inhale, BreathWay.nostrilLeft));
            activeMapping.put(R.drawable.ic_nostril_left_out, new ValuePair<>(BreathState.exhale, BreathWay.nostrilLeft));

            activeMapping.put(R.drawable.ic_nostril_right_in, new ValuePair<>(BreathState.inhale, BreathWay.nostrilRight));
            activeMapping.put(R.drawable.ic_nostril_right_out, new ValuePair<>(BreathState.exhale, BreathWay.nostrilRight));

            activeMapping.put(R.drawable.ic_mouth_in, new ValuePair<>(BreathState.inhale, BreathWay.mouth));
            activeMapping.put(R.drawable.ic_mouth_out, new ValuePair<>(BreathState.exhale, BreathWay.mouth));

            activeMapping.put(R.drawable.ic_nose_in, new ValuePair<>(BreathState.inhale, BreathWay.nose));
            activeMapping.put(R.drawable.ic_nose_out, new ValuePair<>(BreathState.exhale, BreathWay.nose));

            activeMapping.put(R.drawable.ic_mouth_compressed_out, new ValuePair<>(BreathState.exhale, BreathWay.mouthCompressed));
            activeMapping.put(R.drawable.ic_mouth_compressed_in, new ValuePair<>(BreathState.inhale, BreathWay.mouthCompressed));
            activeMapping.put(R.drawable.big_retain, new ValuePair<>(BreathState.hold, BreathWay.nose));
        }else {
            bsMapping = new TwoWayMapping<>();
            bsMapping.put(R.drawable.ic_inhale, BreathState.inhale);
            bsMapping.put(R.drawable.ic_exhale, BreathState.exhale);
            // In this style the hold state uses a mipmap image, while inhale and exhale keep the
            // drawable ones.
            bsMapping.put(R.mipmap.middle_little, BreathState.hold);

            bwMapping = new TwoWayMapping<>();
            bwMapping.put(R.mipmap.nose, BreathWay.nose);
            bwMapping.put(R.mipmap.left, BreathWay.nostrilLeft);
            bwMapping.put(R.mipmap.right, BreathWay.nostrilRight);
            bwMapping.put(R.mipmap.mouth, BreathWay.mouth);
            bwMapping.put(R.mipmap.compressed_mouth, BreathWay.mouthCompressed);

            activeMapping = new TwoWayMapping<>();
            activeMapping.put(R.mipmap.left_in, new  ValuePair<>(BreathState.inhale, BreathWay.nostrilLeft));
            activeMapping.put(R.mipmap.left_out, new ValuePair<>(BreathState.exhale, BreathWay.nostrilLeft));

            activeMapping.put(R.mipmap.right_in, new ValuePair<>(BreathState.inhale, BreathWay.nostrilRight));
            activeMapping.put(R.mipmap.right_out, new ValuePair<>(BreathState.exhale, BreathWay.nostrilRight));

            activeMapping.put(R.mipmap.mouth_in, new ValuePair<>(BreathState.inhale, BreathWay.mouth));
            activeMapping.put(R.mipmap.mouth_out, new ValuePair<>(BreathState.exhale, BreathWay.mouth));

            activeMapping.put(R.mipmap.nose_in1, new ValuePair<>(BreathState.inhale, BreathWay.nose));
            activeMapping.put(R.mipmap.nose_out1, new ValuePair<>(BreathState.exhale, BreathWay.nose));

            activeMapping.put(R.mipmap.compressed_mouth_out, new ValuePair<>(BreathState.exhale, BreathWay.mouthCompressed));
            activeMapping.put(R.mipmap.compressed_mouth_in, new ValuePair<>(BreathState.inhale, BreathWay.mouthCompressed));
            activeMapping.put(R.mipmap.middle, new ValuePair<>(BreathState.hold, BreathWay.nose));
        }
        // The exchange runs after either style is loaded, so it applies to both sets; only nostril
        // entries change, and hold, nose, mouth and compressed mouth keep their images.
        if(applyLikeMirror) {
            // swap the left and right nostril images
            Integer bw = bwMapping.getBySecond(BreathWay.nostrilRight);
            // The right image is read into bw first because this call gives nostrilRight the left
            // image, after which the right image can no longer be looked up by way.
            bwMapping.putFirstBySecond(BreathWay.nostrilRight, bwMapping.getBySecond(BreathWay.nostrilLeft));
            bwMapping.putFirstBySecond(BreathWay.nostrilLeft, bw);

            // Inhale images of the two nostrils are exchanged the same way, with rightInhale
            // holding the right image until the left entry is reassigned.
            Integer rightInhale = activeMapping.getBySecond(new ValuePair<BreathState, BreathWay>(BreathState.inhale, BreathWay.nostrilRight));
            activeMapping.putFirstBySecond(new ValuePair<>(BreathState.inhale, BreathWay.nostrilRight), activeMapping.getBySecond(new ValuePair<>(BreathState.inhale, BreathWay.nostrilLeft)));
            activeMapping.putFirstBySecond(new ValuePair<>(BreathState.inhale, BreathWay.nostrilLeft), rightInhale);

            // Exhale images are exchanged likewise; the hold entry has no nostril form, so it is
            // left alone.
            Integer rightExhale = activeMapping.getBySecond(new ValuePair<BreathState, BreathWay>(BreathState.exhale, BreathWay.nostrilRight));
            activeMapping.putFirstBySecond(new ValuePair<>(BreathState.exhale, BreathWay.nostrilRight), activeMapping.getBySecond(new ValuePair<>(BreathState.exhale, BreathWay.nostrilLeft)));
            activeMapping.putFirstBySecond(new ValuePair<>(BreathState.exhale, BreathWay.nostrilLeft), rightExhale);
        }
    }
}
