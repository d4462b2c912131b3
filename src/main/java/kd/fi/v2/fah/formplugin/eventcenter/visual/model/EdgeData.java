/*
 * Mutable holder pairing a boolean judge flag with a property string, built through of or the
 * constructor. The flag's accessors are getIsJudge and setIsJudge rather than isJudge. Nothing
 * checks the property, so it may be null.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.model;

/**
 * 条件单选框与之前可能的要素作为边进行连接，所以画连线时需要关键信息记录
 *
 * @param isJudge  条件判断对错
 * @param property 对应作为连接的要素
 */
public class EdgeData {

    private boolean isJudge;
    private String property;

    public EdgeData(boolean isJudge, String property) {
        this.isJudge = isJudge;
        this.property = property;
    }

    public static EdgeData of(boolean isJudge, String property) {
        return new EdgeData(isJudge, property);
    }

    public boolean getIsJudge() {
        return isJudge;
    }

    public void setIsJudge(boolean judge) {
        isJudge = judge;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
