package com.ericsson.android.eda.edalib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.service.SignalTraceService;

import java.util.ArrayList;
import java.util.List;

/**
 * Radio values for the probes, read from the TelephonyManager it is given. The boolean argument of
 * the getters selects the SIM: true is SIM 1 (slot 0), false SIM 2 (slot 1). determineSim() tells
 * which of the two carries mobile data. The serving cells are the registered cells of
 * getAllCellInfo, in list order: cell1 for SIM 1, cell2 for SIM 2. Values Android reports as
 * unavailable (Integer.MAX_VALUE) are returned as null.
 */
public class TelephonyApi {

    private final static String TAG = "TelephonyApi";

    /**
     * Override network type of the last display info (TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_*),
     * written by MyPhoneStateListener. It belongs to the data SIM, e.g. NR_NSA on a 5G NSA
     * connection whose data network type is LTE.
     */
    private static volatile int override_network_type = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE;

    private final TelephonyManager telephony_manager;
    private SubscriptionManager subscription_manager;
    private List<CellInfo> all_cells;
    private boolean data_sim = true;

    /**
     * Registered (serving) cell of SIM 1 and of SIM 2, null when there is none.
     */
    public CellInfo cell1;
    public CellInfo cell2;
    /**
     * True when getAllCellInfo returned at least one cell.
     */
    public boolean getAllCellInforesult = false;

    public TelephonyApi(TelephonyManager telephony_manager) {
        this.telephony_manager = telephony_manager;
        Context context = EDALib.getContext();
        if (context != null) {
            subscription_manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        }
        data_sim = findDataSim();
        if (telephony_manager != null) {
            try {
                all_cells = telephony_manager.getAllCellInfo();
            } catch (SecurityException e) {
                Log.w("EDA_app_" + TAG, e.toString());
            }
        }
        getAllCellInforesult = all_cells != null && !all_cells.isEmpty();
        if (getAllCellInforesult) {
            for (CellInfo cell : all_cells) {
                if (cell != null && cell.isRegistered()) {
                    if (cell1 == null) {
                        cell1 = cell;
                    } else if (cell2 == null) {
                        cell2 = cell;
                    }
                }
            }
            // A lone serving cell belongs to the data SIM, which may sit in slot 2.
            if (cell2 == null && !data_sim) {
                cell2 = cell1;
                cell1 = null;
            }
        }
    }

    /**
     * True when mobile data runs on SIM 1 (or the data SIM is unknown), false when on SIM 2.
     */
    public boolean determineSim() {
        return data_sim;
    }

    private boolean findDataSim() {
        if (subscription_manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        try {
            SubscriptionInfo info = subscription_manager.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
            return info == null || info.getSimSlotIndex() != 1;
        } catch (SecurityException e) {
            Log.w("EDA_app_" + TAG, e.toString());
            return true;
        }
    }

    private SubscriptionInfo subscription(boolean sim) {
        if (subscription_manager == null) {
            return null;
        }
        try {
            return subscription_manager.getActiveSubscriptionInfoForSimSlotIndex(sim ? 0 : 1);
        } catch (SecurityException e) {
            Log.w("EDA_app_" + TAG, e.toString());
            return null;
        }
    }

    /**
     * The manager of the given SIM's subscription. SIM 1 falls back to the default manager, SIM 2
     * is null without a second subscription.
     */
    private TelephonyManager manager(boolean sim) {
        if (telephony_manager == null) {
            return null;
        }
        SubscriptionInfo info = subscription(sim);
        if (info != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TelephonyManager manager = telephony_manager.createForSubscriptionId(info.getSubscriptionId());
            if (manager != null) {
                return manager;
            }
        }
        return sim ? telephony_manager : null;
    }

    private CellInfo serving(boolean sim) {
        return sim ? cell1 : cell2;
    }

    //---------- SIM and network ----------

    public String getImsi(boolean sim) {
        TelephonyManager manager = manager(sim);
        if (manager == null) {
            return null;
        }
        try {
            return manager.getSubscriberId();
        } catch (SecurityException e) {
            Log.w("EDA_app_" + TAG, e.toString());
            return null;
        }
    }

    public String getOperator(boolean sim) {
        TelephonyManager manager = manager(sim);
        return manager != null ? manager.getNetworkOperatorName() : null;
    }

    /**
     * ISO country code of the network's MCC (the SIM's when there is no network), e.g. "se".
     */
    public String getMccIso() {
        if (telephony_manager == null) {
            return null;
        }
        String iso = telephony_manager.getNetworkCountryIso();
        if (iso == null || iso.isEmpty()) {
            iso = telephony_manager.getSimCountryIso();
        }
        return iso;
    }

    public boolean isWifiConnected() {
        Context context = EDALib.getContext();
        ConnectivityManager connectivityManager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo activeNetInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private int getNetworkType(boolean sim) {
        TelephonyManager manager = manager(sim);
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (manager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    type = manager.getDataNetworkType();
                }
                if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    type = manager.getNetworkType();
                }
            } catch (SecurityException e) {
                Log.w("EDA_app_" + TAG, e.toString());
            }
        }
        return type;
    }

    /**
     * "2G", "3G", "4G", "5G" or "UNKNOWN", from the data network type.
     */
    public String getNetworkClassName(boolean sim) {
        switch (getNetworkType(sim)) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // NETWORK_TYPE_LTE_CA (hidden)
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The class shown with the cell values: that of the serving cell's technology, so the labels
     * match the values; from the network type when there is no serving cell.
     */
    public String getNetworkClassFront(boolean sim) {
        CellInfo cell = serving(sim);
        if (cell instanceof CellInfoLte) {
            return "4G";
        } else if (cell instanceof CellInfoWcdma) {
            return "3G";
        } else if (cell instanceof CellInfoGsm || cell instanceof CellInfoCdma) {
            return "2G";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            return "5G";
        }
        return getNetworkClassName(sim);
    }

    /**
     * The data network type's name, e.g. "LTE" or "HSPA+". On the data SIM an LTE connection is
     * named after the display override: "5Ge" (LTE advanced pro), "5G_Sub6" (NR NSA) or
     * "5G_mmWave" (NR NSA mmWave / NR advanced).
     */
    public String getNetworkTypeName(boolean sim) {
        int type = getNetworkType(sim);
        if (type == TelephonyManager.NETWORK_TYPE_LTE && sim == data_sim) {
            switch (override_network_type) {
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO:
                    return "5Ge";
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA:
                    return "5G_Sub6";
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE:
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED:
                    return "5G_mmWave";
            }
        }
        return networkTypeName(type);
    }

    public String getVoiceNetworkTypeName(boolean sim) {
        TelephonyManager manager = manager(sim);
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                type = manager.getVoiceNetworkType();
            } catch (SecurityException e) {
                Log.w("EDA_app_" + TAG, e.toString());
            }
        }
        return networkTypeName(type);
    }

    private static String networkTypeName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case 19: return "LTE"; // NETWORK_TYPE_LTE_CA (hidden)
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    /**
     * 0 when dual measurement can start, otherwise the reason it cannot: 1 the policy is not a
     * signal trace, 2 there is no second SIM, 3 both SIMs belong to the same operator, 4 Android
     * is older than 7.0, 5 no signal trace is running (Start not pressed).
     */
    public int isDualMeasurementPossible(String policy_type) {
        if (policy_type == null || !policy_type.replace(" ", "").replace("_", "").equalsIgnoreCase("signaltrace")) {
            return 1;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 4;
        }
        SubscriptionInfo sim1 = subscription(true);
        SubscriptionInfo sim2 = subscription(false);
        if (sim1 == null || sim2 == null) {
            return 2;
        }
        if (operatorOf(sim1).equals(operatorOf(sim2))) {
            return 3;
        }
        if (!ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName())) {
            return 5;
        }
        return 0;
    }

    /**
     * MCC and MNC of the SIM, or its carrier name when they are unknown.
     */
    private static String operatorOf(SubscriptionInfo info) {
        String mcc_mnc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mcc_mnc = info.getMccString() != null ? info.getMccString() + info.getMncString() : null;
        } else {
            mcc_mnc = info.getMcc() != 0 ? info.getMcc() + "-" + info.getMnc() : null;
        }
        return mcc_mnc != null ? mcc_mnc : String.valueOf(info.getCarrierName());
    }

    //---------- serving cell ----------

    /**
     * From the serving cell, else from the network operator's MCC.
     */
    public Integer getMcc(boolean sim) {
        Integer mcc = plmn(serving(sim), true);
        if (mcc == null) {
            String operator = networkOperator(sim);
            mcc = operator != null ? parse(operator.substring(0, 3)) : null;
        }
        return mcc;
    }

    /**
     * From the serving cell, else from the network operator's MNC.
     */
    public Integer getMnc(boolean sim) {
        Integer mnc = plmn(serving(sim), false);
        if (mnc == null) {
            String operator = networkOperator(sim);
            mnc = operator != null ? parse(operator.substring(3)) : null;
        }
        return mnc;
    }

    private String networkOperator(boolean sim) {
        TelephonyManager manager = manager(sim);
        String operator = manager != null ? manager.getNetworkOperator() : null;
        return operator != null && operator.length() >= 5 ? operator : null;
    }

    /**
     * enb_rnc_bsc: eNodeB id (LTE), RNC id (WCDMA), BSIC (GSM) or base station id (CDMA).
     */
    public Integer getStationId(boolean sim) {
        CellInfo cell = serving(sim);
        if (cell instanceof CellInfoLte) {
            Integer ci = valid(((CellInfoLte) cell).getCellIdentity().getCi());
            return ci != null ? ci >> 8 : null;
        } else if (cell instanceof CellInfoWcdma) {
            Integer cid = valid(((CellInfoWcdma) cell).getCellIdentity().getCid());
            return cid != null ? cid >> 16 : null;
        } else if (cell instanceof CellInfoGsm && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return valid(((CellInfoGsm) cell).getCellIdentity().getBsic());
        } else if (cell instanceof CellInfoCdma) {
            return valid(((CellInfoCdma) cell).getCellIdentity().getBasestationId());
        }
        return null;
    }

    /**
     * eci_cid: ECI (LTE), CID (WCDMA: lower 16 bits, GSM), base station id (CDMA) or NCI (NR).
     */
    public String getCellId(boolean sim) {
        return getCellId(serving(sim));
    }

    /**
     * pci_psc_sid: PCI (LTE, NR), PSC (WCDMA) or system id (CDMA).
     */
    public Integer getCellSearchIdentifier(boolean sim) {
        return searchIdentifier(serving(sim));
    }

    /**
     * tac_lac_nid: TAC (LTE, NR), LAC (WCDMA, GSM) or network id (CDMA).
     */
    public Integer getAreaCode(boolean sim) {
        CellInfo cell = serving(sim);
        if (cell instanceof CellInfoLte) {
            return valid(((CellInfoLte) cell).getCellIdentity().getTac());
        } else if (cell instanceof CellInfoWcdma) {
            return valid(((CellInfoWcdma) cell).getCellIdentity().getLac());
        } else if (cell instanceof CellInfoGsm) {
            return valid(((CellInfoGsm) cell).getCellIdentity().getLac());
        } else if (cell instanceof CellInfoCdma) {
            return valid(((CellInfoCdma) cell).getCellIdentity().getNetworkId());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            return valid(((CellIdentityNr) ((CellInfoNr) cell).getCellIdentity()).getTac());
        }
        return null;
    }

    /**
     * rsrp_rscp_rssi in dBm: RSRP (LTE), RSCP (WCDMA), RSSI (GSM, CDMA) or SS-RSRP (NR).
     */
    public Integer getSignalStrength(boolean sim) {
        return strength(serving(sim));
    }

    public Integer getAsuLevel(boolean sim) {
        CellSignalStrength signal = signal(serving(sim));
        Integer asu = signal != null ? valid(signal.getAsuLevel()) : null;
        return asu != null && asu != 99 ? asu : null;
    }

    /**
     * Signal bar level 0..4.
     */
    public Integer getSignalLevel(boolean sim) {
        CellSignalStrength signal = signal(serving(sim));
        return signal != null ? valid(signal.getLevel()) : null;
    }

    /**
     * earfcn_uarfcn_arfcn: EARFCN (LTE), UARFCN (WCDMA), ARFCN (GSM) or NR-ARFCN (NR).
     */
    public Integer getChannelNumber(boolean sim) {
        return channelNumber(serving(sim));
    }

    /**
     * rsrq_ecno_ecio: RSRQ (LTE), Ec/No (WCDMA, Android 11+), Ec/Io (CDMA) or SS-RSRQ (NR).
     */
    public Integer getSignalQuality(boolean sim) {
        CellInfo cell = serving(sim);
        if (cell instanceof CellInfoWcdma && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return valid(((CellInfoWcdma) cell).getCellSignalStrength().getEcNo());
        } else if (cell instanceof CellInfoCdma) {
            return valid(((CellInfoCdma) cell).getCellSignalStrength().getCdmaEcio());
        }
        return quality(cell);
    }

    /**
     * lcid_ucid: local cell id (LTE, lower 8 bits of the ECI) or UCID (WCDMA, the full cell id).
     */
    public Integer getSpecialId(boolean sim) {
        CellInfo cell = serving(sim);
        if (cell instanceof CellInfoLte) {
            Integer ci = valid(((CellInfoLte) cell).getCellIdentity().getCi());
            return ci != null ? ci & 0xFF : null;
        } else if (cell instanceof CellInfoWcdma) {
            return valid(((CellInfoWcdma) cell).getCellIdentity().getCid());
        }
        return null;
    }

    /**
     * rssnr: RSSNR (LTE) or SS-SINR (NR), as Android reports them.
     */
    public Float getSinr(boolean sim) {
        CellInfo cell = serving(sim);
        Integer sinr = null;
        if (cell instanceof CellInfoLte && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sinr = valid(((CellInfoLte) cell).getCellSignalStrength().getRssnr());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            sinr = valid(((CellSignalStrengthNr) ((CellInfoNr) cell).getCellSignalStrength()).getSsSinr());
        }
        return sinr != null ? sinr.floatValue() : null;
    }

    /**
     * CQI of the LTE serving cell.
     */
    public Integer getCqi(boolean sim) {
        CellInfo cell = serving(sim);
        if (cell instanceof CellInfoLte && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return valid(((CellInfoLte) cell).getCellSignalStrength().getCqi());
        }
        return null;
    }

    //---------- NR leg of a 5G NSA connection (serving cell LTE) ----------

    /**
     * The NR signal next to an LTE serving cell: from the SIM's SignalStrength, else (data SIM)
     * from an NR cell in getAllCellInfo. Null when the serving cell is not LTE or there is no NR.
     */
    private CellSignalStrengthNr nrSignal(boolean sim) {
        if (!(serving(sim) instanceof CellInfoLte) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        TelephonyManager manager = manager(sim);
        SignalStrength signal_strength = manager != null ? manager.getSignalStrength() : null;
        if (signal_strength != null) {
            List<CellSignalStrengthNr> nr = signal_strength.getCellSignalStrengths(CellSignalStrengthNr.class);
            if (!nr.isEmpty()) {
                return nr.get(0);
            }
        }
        CellInfoNr nr_cell = nrCell(sim);
        return nr_cell != null ? (CellSignalStrengthNr) nr_cell.getCellSignalStrength() : null;
    }

    private CellInfoNr nrCell(boolean sim) {
        if (all_cells != null && sim == data_sim && serving(sim) instanceof CellInfoLte && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (CellInfo cell : all_cells) {
                if (cell instanceof CellInfoNr) {
                    return (CellInfoNr) cell;
                }
            }
        }
        return null;
    }

    public Integer getSignalStrengthNSA(boolean sim) {
        CellSignalStrengthNr nr = nrSignal(sim);
        return nr != null ? valid(nr.getSsRsrp()) : null;
    }

    public Integer getSignalQualityNSA(boolean sim) {
        CellSignalStrengthNr nr = nrSignal(sim);
        return nr != null ? valid(nr.getSsRsrq()) : null;
    }

    public Float getSinrNSA(boolean sim) {
        CellSignalStrengthNr nr = nrSignal(sim);
        Integer sinr = nr != null ? valid(nr.getSsSinr()) : null;
        return sinr != null ? sinr.floatValue() : null;
    }

    /**
     * NR-ARFCN of the NR cell next to the LTE serving cell.
     */
    public Integer getChannelNumberNSA(boolean sim) {
        CellInfoNr nr_cell = nrCell(sim);
        return nr_cell != null ? channelNumber(nr_cell) : null;
    }

    //---------- neighbouring cells ----------

    /**
     * The cells of getAllCellInfo that are not registered; null when it gave no list.
     */
    public List<CellInfo> getNeighboringCells() {
        if (all_cells == null) {
            return null;
        }
        List<CellInfo> neighbours = new ArrayList<>();
        for (CellInfo cell : all_cells) {
            if (cell != null && !cell.isRegistered()) {
                neighbours.add(cell);
            }
        }
        return neighbours;
    }

    public String getCellId(CellInfo cell) {
        Long id = null;
        if (cell instanceof CellInfoLte) {
            Integer ci = valid(((CellInfoLte) cell).getCellIdentity().getCi());
            id = ci != null ? Long.valueOf(ci) : null;
        } else if (cell instanceof CellInfoWcdma) {
            Integer cid = valid(((CellInfoWcdma) cell).getCellIdentity().getCid());
            id = cid != null ? Long.valueOf(cid & 0xFFFF) : null;
        } else if (cell instanceof CellInfoGsm) {
            Integer cid = valid(((CellInfoGsm) cell).getCellIdentity().getCid());
            id = cid != null ? Long.valueOf(cid) : null;
        } else if (cell instanceof CellInfoCdma) {
            Integer bid = valid(((CellInfoCdma) cell).getCellIdentity().getBasestationId());
            id = bid != null ? Long.valueOf(bid) : null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            long nci = ((CellIdentityNr) ((CellInfoNr) cell).getCellIdentity()).getNci();
            id = nci != Long.MAX_VALUE ? nci : null;
        }
        return id != null ? String.valueOf(id) : null;
    }

    public Integer getMnc(CellInfo cell) {
        return plmn(cell, false);
    }

    public Integer getNeighboringChannelNumber(CellInfo cell) {
        return channelNumber(cell);
    }

    public Integer getNeighboringCellSearchIdentifier(CellInfo cell) {
        return searchIdentifier(cell);
    }

    /**
     * RSRQ (LTE) or SS-RSRQ (NR); null for the other technologies.
     */
    public Integer getNeighboringSignalQuality(CellInfo cell) {
        return quality(cell);
    }

    public Integer getNeighboringSignalStrength(CellInfo cell) {
        return strength(cell);
    }

    /**
     * Technology code of a cell, as the screens decode it: 2 WCDMA, 3 GSM, 4 CDMA, 5 NR,
     * 6 TD-SCDMA, 7 LTE, 0 unknown.
     */
    public int getNeighboringCellNetwork(CellInfo cell) {
        if (cell instanceof CellInfoLte) {
            return 7;
        } else if (cell instanceof CellInfoWcdma) {
            return 2;
        } else if (cell instanceof CellInfoGsm) {
            return 3;
        } else if (cell instanceof CellInfoCdma) {
            return 4;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            return 5;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoTdscdma) {
            return 6;
        }
        return 0;
    }

    //---------- per-technology readers ----------

    private static Integer valid(int value) {
        return value != Integer.MAX_VALUE ? value : null;
    }

    private static Integer parse(String value) {
        try {
            return value != null ? Integer.valueOf(value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * MCC (mcc true) or MNC of the cell.
     */
    @SuppressWarnings("deprecation")
    private static Integer plmn(CellInfo cell, boolean mcc) {
        boolean strings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        if (cell instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
            return strings ? parse(mcc ? id.getMccString() : id.getMncString()) : valid(mcc ? id.getMcc() : id.getMnc());
        } else if (cell instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
            return strings ? parse(mcc ? id.getMccString() : id.getMncString()) : valid(mcc ? id.getMcc() : id.getMnc());
        } else if (cell instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
            return strings ? parse(mcc ? id.getMccString() : id.getMncString()) : valid(mcc ? id.getMcc() : id.getMnc());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
            return parse(mcc ? id.getMccString() : id.getMncString());
        }
        return null;
    }

    private static CellSignalStrength signal(CellInfo cell) {
        if (cell instanceof CellInfoLte) {
            return ((CellInfoLte) cell).getCellSignalStrength();
        } else if (cell instanceof CellInfoWcdma) {
            return ((CellInfoWcdma) cell).getCellSignalStrength();
        } else if (cell instanceof CellInfoGsm) {
            return ((CellInfoGsm) cell).getCellSignalStrength();
        } else if (cell instanceof CellInfoCdma) {
            return ((CellInfoCdma) cell).getCellSignalStrength();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            return ((CellInfoNr) cell).getCellSignalStrength();
        }
        return null;
    }

    private static Integer strength(CellInfo cell) {
        if (cell instanceof CellInfoLte && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return valid(((CellInfoLte) cell).getCellSignalStrength().getRsrp());
        }
        CellSignalStrength signal = signal(cell);
        return signal != null ? valid(signal.getDbm()) : null;
    }

    private static Integer quality(CellInfo cell) {
        if (cell instanceof CellInfoLte && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CellSignalStrengthLte signal = ((CellInfoLte) cell).getCellSignalStrength();
            return valid(signal.getRsrq());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            return valid(((CellSignalStrengthNr) ((CellInfoNr) cell).getCellSignalStrength()).getSsRsrq());
        }
        return null;
    }

    private static Integer channelNumber(CellInfo cell) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        if (cell instanceof CellInfoLte) {
            return valid(((CellInfoLte) cell).getCellIdentity().getEarfcn());
        } else if (cell instanceof CellInfoWcdma) {
            return valid(((CellInfoWcdma) cell).getCellIdentity().getUarfcn());
        } else if (cell instanceof CellInfoGsm) {
            return valid(((CellInfoGsm) cell).getCellIdentity().getArfcn());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            return valid(((CellIdentityNr) ((CellInfoNr) cell).getCellIdentity()).getNrarfcn());
        }
        return null;
    }

    private static Integer searchIdentifier(CellInfo cell) {
        if (cell instanceof CellInfoLte) {
            return valid(((CellInfoLte) cell).getCellIdentity().getPci());
        } else if (cell instanceof CellInfoWcdma) {
            return valid(((CellInfoWcdma) cell).getCellIdentity().getPsc());
        } else if (cell instanceof CellInfoCdma) {
            CellIdentityCdma id = ((CellInfoCdma) cell).getCellIdentity();
            return valid(id.getSystemId());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            return valid(((CellIdentityNr) ((CellInfoNr) cell).getCellIdentity()).getPci());
        }
        return null;
    }

    /**
     * Registered by the signal trace and speed test services for LISTEN_DISPLAY_INFO_CHANGED
     * (Android 11+). It keeps the override network type, which getNetworkTypeName reports for the
     * data SIM (5G NSA shows as "5G_Sub6" although the data network type is LTE).
     */
    public static class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            override_network_type = telephonyDisplayInfo.getOverrideNetworkType();
            Log.i("EDA_app_" + TAG, "override network type: " + override_network_type);
        }
    }
}
