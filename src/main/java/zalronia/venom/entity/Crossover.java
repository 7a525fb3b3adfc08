/*
 * High-pass and low-pass filter settings, each kept as an HpLp holding frequency, type, slope and
 * bypass as floats. The getters and setters reach into the two HpLp objects directly. getHp and
 * getLp hand out those same objects, so edits made through them change this crossover.
 */
package zalronia.venom.entity;

/**
 * @desc:分频参数
 */
public class Crossover {

    public static final int FILTER_TYPE_LOW_PASS = 1;
    public static final int FILTER_TYPE_HIGH_PASS = 2;

    private HpLp hp;
    private HpLp lp;

    /**
     * By default the high-pass is at 40 Hz and the low-pass at 20000 Hz, both with slope 3.0 and
     * with type and bypass set to 0.
     */
    public Crossover() {
        this.hp = new HpLp(40.0f, 0, 3.0f, 0);
        this.lp = new HpLp(20000.0f, 0, 3.0f, 0);
    }

    /**
     * The arguments are all four high-pass values, then all four low-pass values; each group is
     * passed to HpLp in the order fs, type, slope, bypass.
     */
    public Crossover(float hpFs, float hpType, float hpSlope, float hpByPass, float lpFs, float lpType, float lpSlope, float lpByPass) {

        this.hp = new HpLp(hpFs, hpType, hpSlope, hpByPass);
        this.lp = new HpLp(lpFs, lpType, lpSlope, lpByPass);
    }

    public HpLp getHp() {
        return hp;
    }

    public HpLp getLp() {
        return lp;
    }

    /**
     * getHPType and getHpType read the same field, as do the other upper-case and mixed-case pairs
     * for type and bypass.
     */
    public float getHPType() {
        return hp.type;
    }

    public float getLPType() {
        return lp.type;
    }

    public float getHPBypass() {
        return hp.bypass;
    }

    public float getLPBypass() {
        return lp.bypass;
    }

    public float getHPFs() {
        return hp.fs;
    }

    public void setHPFs(float fs){
        hp.fs = fs;
    }

    public float getLPFs() {
        return lp.fs;
    }

    public void setLPFs(float fs){
        lp.fs = fs;
    }

    public void setHPSlope(float slope){
        hp.slope = slope;
    }

    public float getHPSlope() {
        return hp.slope;
    }

    public void setLPSlope(float slope){
        lp.slope = slope;
    }

    public float getLPSlope() {
        return lp.slope;
    }

    public void setHpType(float type){
        hp.type = type;
    }

    public float getHpType(){
        return hp.type;
    }

    public void setLpType(float type){
        lp.type = type;
    }

    public float getLpType(){
        return lp.type;
    }

    public void setHpBypass(float value){ hp.bypass = value;}

    public float getHpBypass(){ return hp.bypass;}

    public void setLpBypass(float value){ lp.bypass = value;}

    public float getLpBypass(){ return lp.bypass;}

    @Override
    public String toString() {
        return "Crossover{" +
                "hp=" + hp +
                ", lp=" + lp +
                '}';
    }

    /**
     * HpLp is an inner, non-static class, so each HpLp keeps a reference to the Crossover that
     * built it and can only be created from an instance.
     */
    public class HpLp{

        public float fs;
        public float type;
        public float slope;
        public float bypass;

        public HpLp(float fs, float type, float slope, float bypass) {
            this.fs = fs;
            this.slope = slope;
            this.type = type;
            this.bypass = bypass;
        }

        @Override
        public String toString() {
            return "HpLp{" +
                    "fs=" + fs +
                    ", type=" + type +
                    ", slope=" + slope +
                    ", bypass=" + bypass +
                    '}';
        }
    }

}
