/*
 * Holds one breathing step of a practice: its length, breath state and way, partiality, a start
 * sound, and whether nostrils swap on even cycles. Equality is by value over those fields. Setting
 * the state to hold forces the way back to nose and the partiality back to entire, so the order in
 * which setters run matters.
 */
package net.selmetia.avi.app;

public class Step implements Cloneable {
    /**
     * Defaults for the no-argument constructor: a one-unit nasal inhale of the entire breath, with
     * an empty sound.
     */
    private int length = 1;
    private boolean changeNostrilOnEvenCycle;
    private BreathState breathState = BreathState.inhale;
    private BreathWay breathWay = BreathWay.nose;
    private String startSound = "";
    private Partiality partiality = Partiality.entire;

    public Step() {
    }

    public Step(int length, boolean changeNostrilOnEvenCycle, BreathState breathState, BreathWay breathWay) {
        setLength(length);
        this.changeNostrilOnEvenCycle = changeNostrilOnEvenCycle;
        // The way is set before the state so that a hold state can still override it to nose; in
        // the other order, the given way would survive a hold.
        setBreathWay(breathWay);
        setBreathState(breathState);
    }


    public Step(int length, boolean changeNostrilOnEvenCycle, BreathState breathState, BreathWay breathWay, Partiality partiality) {
        this(length, changeNostrilOnEvenCycle, breathState, breathWay);
        // Assigned after the delegated constructor, so the given partiality applies even to a hold
        // step.
        this.partiality = partiality;
    }


    public Partiality getPartiality() {
        return partiality;
    }

    public void setPartiality(Partiality partiality) {
        this.partiality = partiality;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public BreathState getBreathState() {
        return breathState;
    }

    public void setBreathState(BreathState breathState) {
        this.breathState = breathState;
        if (breathState == Step.BreathState.hold) { // hold always uses the default way and partiality
            breathWay = Step.BreathWay.nose;
            partiality = Step.Partiality.entire;
        }
    }

    public BreathWay getBreathWay() {
        return breathWay;
    }

    public void setBreathWay(BreathWay breathWay) {
        // There is no check against the state, so a later call can give a hold step another way.
        this.breathWay = breathWay;
    }


    public String getStartSound() {
        return startSound;
    }

    public void setStartSound(String startSound) {
        this.startSound = startSound;
    }


    public boolean isChangeNostrilOnEvenCycle() {
        return changeNostrilOnEvenCycle;
    }

    public void setChangeNostrilOnEvenCycle(boolean changeNostrilOnEvenCycle) {
        this.changeNostrilOnEvenCycle = changeNostrilOnEvenCycle;
    }

    @Override
    public Step clone() {
        Step copy = null;

        try {
            // Shallow copy; every field is a primitive, an enum or an immutable String, so copies
            // share no mutable state. The catch only satisfies the checked exception, since Step
            // implements Cloneable.
            copy = (Step) super.clone();
        } catch (CloneNotSupportedException ignored) {
        }

        return copy;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Step step = (Step) o;

        if (length != step.length) return false;
        if (changeNostrilOnEvenCycle != step.changeNostrilOnEvenCycle) return false;
        if (breathState != step.breathState) return false;
        if (breathWay != step.breathWay) return false;
        // startSound is compared with equals, so it must be non-null on this side.
        if (!startSound.equals(step.startSound)) return false;
        return partiality == step.partiality;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal steps get equal hashes.
        int result = length;
        result = 31 * result + (changeNostrilOnEvenCycle ? 1 : 0);
        result = 31 * result + breathState.hashCode();
        result = 31 * result + breathWay.hashCode();
        result = 31 * result + startSound.hashCode();
        result = 31 * result + partiality.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists every field except startSound.
        return breathState.toString() +
                "," +
                breathWay.toString() +
                ",length=" +
                String.valueOf(length) +
                "," +
                partiality.toString() +
                ",change=" +
                String.valueOf(changeNostrilOnEvenCycle);
    }


    /**
     * Package-private enums, also used as mapping keys in StepView's image lookups.
     */
    enum BreathState {
        inhale, exhale, hold
    }


    enum BreathWay {
        mouth, mouthCompressed, nose, nostrilLeft, nostrilRight
    }


    enum Partiality {
        entire, half, third, quarter, fifth, sixth, seventh, eighth
    }
}
