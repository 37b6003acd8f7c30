package net.selmetia.avi.app;

import java.util.ArrayList;
import java.util.List;

/**
 * A named cycle of steps; step lengths are given for the practice's level.
 */
public class Practice {
    private int id;
    private String name;
    private String description;
    private int level = 4;
    private List<Step> steps = new ArrayList<>();

    public Practice(int id, String name, String description, int level) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.level = level;
    }

    /**
     * A copy whose steps are clones, so editing it leaves this practice unchanged.
     */
    public Practice copy() {
        Practice copy = new Practice(id, name, description, level);
        for (Step step : steps) {
            copy.addStep(step.clone());
        }
        return copy;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLevel() {
        return level;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public void addStep(Step step) {
        steps.add(step);
    }

    /**
     * Removes this very step object; an equal step elsewhere in the list stays.
     */
    public boolean removeStep(Step step) {
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i) == step) {
                steps.remove(i);
                return true;
            }
        }
        return false;
    }
}
