/*
 * Immutable value object describing one applied instant update or winning variant. Only this
 * package can create it, because the constructor is package-private, and apps read it through
 * plain getters. UpdateKind tells which kind it is. The id fields are boxed Long and the names are
 * references, so any of them may hold null, and callers should check before unboxing.
 */
package com.apptimize;

/**
 * Public description of an instant update or winner that is applied.
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final UpdateKind type;
    private final Long instantUpdateId;
    private final String instantUpdateName;
    private final Long winningExperimentId;
    private final String winningExperimentName;
    private final Long winningVariantId;
    private final String winningVariantName;
    private final String customerUserId;
    private final String appKey;

    /**
     * Stores every argument as given, with no checks or copies. The instant-update pair and the
     * winner fields are independent, so nothing here ties a winning variant to its experiment.
     */
    ApptimizeInstantUpdateOrWinnerInfo(UpdateKind type, Long instantUpdateId, String instantUpdateName,
                                       Long winningExperimentId, String winningExperimentName,
                                       Long winningVariantId, String winningVariantName,
                                       String customerUserId, String appKey) {
        this.type = type;
        this.instantUpdateId = instantUpdateId;
        this.instantUpdateName = instantUpdateName;
        this.winningExperimentId = winningExperimentId;
        this.winningExperimentName = winningExperimentName;
        this.winningVariantId = winningVariantId;
        this.winningVariantName = winningVariantName;
        this.customerUserId = customerUserId;
        this.appKey = appKey;
    }

    public UpdateKind getType() { return type; }
    public Long getInstantUpdateId() { return instantUpdateId; }
    public String getInstantUpdateName() { return instantUpdateName; }
    public Long getWinningExperimentId() { return winningExperimentId; }
    public String getWinningExperimentName() { return winningExperimentName; }
    public Long getWinningVariantId() { return winningVariantId; }
    public String getWinningVariantName() { return winningVariantName; }
    public String getCustomerUserId() { return customerUserId; }
    public String getAppKey() { return appKey; }
}
