// Stand-in for the vivo union SDK's missed-order handler (billing service, not rebuilt)
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List<OrderResultInfo> orders);
}
