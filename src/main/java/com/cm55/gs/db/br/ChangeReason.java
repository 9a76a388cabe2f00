/*
 * Lists reasons a record can change, each carrying a display label and an alternate label; the
 * static arrays hold labels by position.
 */
package com.cm55.gs.db.br;

public enum ChangeReason {
    NONE("",""), DEAD("死亡", "廃業"), MOVE("転出", "転出");

    public final String label;

    public final String altLabel;

    public static final String labels[] = {"なし",  "死亡", "転出" };

    public static final String altLabels[] = {"なし",  "廃業", "転出" };

    ChangeReason(String label, String altLabel)
    {
        this.label = label;
        this.altLabel = altLabel;
    }
}
