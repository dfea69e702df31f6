/*
 * Holds one encoder configuration as a mutable bag of settings, almost all boxed so that a value
 * no caller or preset touched reads back as null rather than zero or false. The static apply
 * helpers each write a few related fields on the instance they are given and return that same
 * instance, so they can be chained or called from a constructor. The nested subclasses are
 * presets: each constructor runs the base field initializers first, then calls setters and helpers
 * in sequence, and a later write to a field replaces an earlier one. Build155 adds further fields
 * and raises the build number, and several presets extend it instead of the base.
 */
package cattura.encoding.x264;

import lombok.Data;
import lombok.Getter;

@Data
public class X264Params {
    /**
     * Literal fallback values read by LIVE_STREAMING_LOW's constructor. The three bitrate figures
     * are equal, and so are CRF and CRF_MAX, so that preset ends up with a VBV ceiling and buffer
     * matching its target.
     */
    public static final class DEFAULTS {
        public static final boolean IS_ANNEXB = false;
        public static final boolean IS_REPEAT_HEADERS = false;
        public static final boolean IS_GENERATE_AUD = false;
        public static final int TARGET_BITRATE = 2500;
        public static final int VBV_MAX_BITRATE = 2500;
        public static final int VBV_BUFF_SIZE = 2500;
        public static final float CRF = 23;
        public static final float CRF_MAX = 23;
        public static final int KEYINT_SEC = 2;
        public static final int KEYINT_MIN = 25;
        public static final int KEYINT_MAX = 250;
        public static final boolean VFR = false;
        /**
         * LIVE_STREAMING_LOW passes CBR to applyRateControlMethod literally instead of reading
         * this constant, so editing it alone leaves that preset unchanged.
         */
        public static final X264Wrapper.RATE_CONTROL RATE_CONTROL = X264Wrapper.RATE_CONTROL.CBR;
        public static final X264Wrapper.PRESET PRESET = X264Wrapper.PRESET.none;
        public static final X264Wrapper.TUNE TUNE = X264Wrapper.TUNE.none;
        public static final X264Wrapper.PROFILE PROFILE = X264Wrapper.PROFILE.none;
    }
    /**
     * A second group of plain constants. Nothing in this class copies them into fields; a caller
     * has to pass them to the setters explicitly.
     */
    public static final class FFMPEG_DEFAULTS {
        public static final int KEYINT_MIN = 25;
        public static final int KEYINT_MAX = 250;
        public static final int NUM_BFRAME = 16;
        public static final boolean IS_CABAC = true;
        public static final int REF = 6;
        public static final boolean NO_DEBLOCK = true;
        public static final int DEBLOCK_ALPHA = 0;
        public static final int DEBLOCK_BETA = 0;
        public static final boolean INTERLACED = false;
        public static final int BITRATE = 2500;
        /**
         * Unlike DEFAULTS.CRF, which is a float quality value, this CRF constant is a boolean.
         */
        public static final boolean CRF = true;
        public static final int VBV_MAXRATE = 2500;
        public static final int VBV_BUFSIZE = 2500;
        public static final float RATE_TOLERANCE = 1500f;
        public static final double IP_RATIO = 0.71;
        public static final float AQ_STRENGTH = 1f;
        /**
         * Kept as one space-separated string of flag tokens; nothing here splits or parses it.
         */
        public static final String PARTITIONS = "+p8x8 +i8x8 +i4x4 +b8x8";
        public static final boolean WEIGHT_B = true;
        public static final int ME = 1;
        public static final int ME_RANGE = 16;
        public static final int SUB_ME = 6;
    }

    /**
     * Starts at 122 for every instance; the Build155 constructor overwrites it with 155, so every
     * preset that extends Build155 reports 155.
     */
    private Integer _buildVer = 122;
    private Integer _numCPU = null;
    private Integer _numThreads = Runtime.getRuntime().availableProcessors();
    private Boolean _slicedThreads = null;
    private Boolean _deterministic = null;
    private Boolean _cpuIndependent = null;
    private Integer _syncLookahead = null;
    private Integer _width = null;
    private Integer _height = null;
    private Integer _csp = X264Wrapper.COLORSPACE.I420.val;
    private Integer _levelIDC = null;
    private Integer _frameTotal = null;
    /**
     * Every value any code in this class writes here is 2, and it is written on each CBR path:
     * applyCBR, the CBR branch of applyRateControlMethod, and the OBS constructor. Other modes
     * leave whatever was there.
     */
    private Integer _nalHRD = null;
    private Integer _sarH = null;
    private Integer _sarW = null;
    private Integer _overscan = null;
    private Integer _vidFormat = null;
    private Boolean _fullrange = null;
    private Integer _colorprim = null;
    private Integer _transfer = null;
    private Integer _colmatrix = null;
    private Integer _chromaLoc = null;
    private Integer _frameReference = null;
    private Integer _dpbSize = null;
    /**
     * Written in three ways: directly by presets, by applyKeyintSec, and by the OBS constructor.
     * The last two compute it as seconds multiplied by the frame-rate fraction.
     */
    private Integer _keyintMax = null;
    private Integer _keyintMin = null;
    private Integer _scenecutThreshold = null;
    private Boolean _intraRefresh = null;
    private Integer _numBFrame = null;
    private Integer _bFrameAdpative = null;
    private Integer _bFrameBias = null;
    private Integer _bFramePyramid = null;
    private Boolean _openGOP = null;
    private Boolean _bluerayCompat = null;
    private Boolean _deblockingFilter = null;
    private Integer _deblockingFilterAlphac0 = null;
    private Integer _deblockingFilterBeta = null;
    private Boolean _cabac = null;
    private Integer _cabacInitIDC = null;
    private Boolean _interlaced = null;
    private Boolean _constrainedIntra = null;
    private Integer _intra = null;
    private Integer _inter = null;
    private Boolean _transform8x8 = null;
    private Integer _weightedPred = null;
    private Boolean _weightedBipred = null;
    private Integer _directedMvPred = null;
    private Integer _chromaQPOffset = null;
    private Integer _meMethod = null;
    private Integer _meRange = null;
    private Integer _mvRange = null;
    private Integer _mvRangeThread = null;
    private Integer _subpelRefine = null;
    private Boolean _chromaMe = null;
    private Boolean _mixedReferences = null;
    private Integer _trellis = null;
    private Boolean _fastPskip = null;
    private Boolean _dctDecimate = null;
    private Integer _noiseReduction = null;
    private Float _psyRd = null;
    private Float _psyTrellis = null;
    private Boolean _psy = null;
    private Integer _interLumaDeadzone = null;
    private Integer _intraLumaDeadzone = null;
    private Boolean _psnr = null;
    private Boolean _ssim = null;
    /**
     * Holds one of the integer codes declared locally in applyRateControlMethod. The OBS
     * constructor produces the same codes arithmetically, so the two mappings stay consistent only
     * if both are changed together.
     */
    private Integer _rcMethod = null;
    private Integer _qpConstant = null;
    private Integer _qpMin = null;
    private Integer _qpMax = null;
    private Integer _qpStep = null;
    private Integer _bitrate = null;
    private Float _rfConstant = null;
    private Float _rfConstantMax = null;
    private Float _rateTolerance = null;
    private Integer _vbvMaxBitrate = null;
    private Integer _vbvBufferSize = null;
    private Float _vbvBufferInit = null;
    private Float _ipFactor = null;
    private Float _pbFactor = null;
    private Integer _aqMode = null;
    private Float _aqStrength = null;
    private Boolean _mbTree = null;
    private Integer _lookahead = null;
    private Float _qCompress = null;
    private Float _qBlur = null;
    private Float _complexityBlur = null;
    private Integer _left = null;
    private Integer _top = null;
    private Integer _right = null;
    private Integer _bottom = null;
    private Integer _framePacking = null;
    /**
     * These four flags start at false instead of null, matching the false entries in DEFAULTS, so
     * they read false unless a caller stores null explicitly.
     */
    private Boolean _aud = false;
    private Boolean _repeatHeaders = false;
    private Boolean _annexb = false;
    private Integer _spsId = null;
    private Boolean _vfrInput = false;
    private Boolean _pulldown = null;
    /**
     * The frame rate is kept as a numerator and denominator pair. The OBS constructor and
     * applyKeyintSec divide by the denominator to turn seconds into a frame count.
     */
    private Long _fpsNum = null;
    private Long _fpsDen = null;
    private Long _timebaseNum = null;
    private Long _timebaseDen = null;
    private Boolean _tff = null;
    private Boolean _picStruct = null;
    private Boolean _fakeInterlaced = null;
    private Integer _sliceMaxSize = null;
    private Integer _sliceMaxMBS = null;
    private Integer _sliceCount = null;

    /**
     * Hand-written accessors named without the field's leading underscore. Each returns the stored
     * box as is, so a caller unboxing into a primitive gets a NullPointerException for any setting
     * still null.
     */
    public Integer getBuildVer() {
        return this._buildVer;
    }
    public Integer getNumCPU() {
        return this._numCPU;
    }
    public Integer getNumThreads() {
        return this._numThreads;
    }
    public Boolean getSlicedThreads() {
        return this._slicedThreads;
    }
    public Boolean getDeterministic() {
        return this._deterministic;
    }
    public Boolean getCpuIndependent() {
        return this._cpuIndependent;
    }
    public Integer getSyncLookahead() {
        return this._syncLookahead;
    }
    public Integer getWidth() {
        return this._width;
    }
    public Integer getHeight() {
        return this._height;
    }
    public Integer getCsp() {
        return this._csp;
    }
    public Integer getLevelIDC() {
        return this._levelIDC;
    }
    public Integer getFrameTotal() {
        return this._frameTotal;
    }
    public Integer getNalHRD() {
        return this._nalHRD;
    }
    public Integer getSarH() {
        return this._sarH;
    }
    public Integer getSarW() {
        return this._sarW;
    }
    public Integer getOverscan() {
        return this._overscan;
    }
    public Integer getVidFormat() {
        return this._vidFormat;
    }
    public Boolean getFullrange() {
        return this._fullrange;
    }
    public Integer getColorprim() {
        return this._colorprim;
    }
    public Integer getTransfer() {
        return this._transfer;
    }
    public Integer getColmatrix() {
        return this._colmatrix;
    }
    public Integer getChromaLoc() {
        return this._chromaLoc;
    }
    public Integer getFrameReference() {
        return this._frameReference;
    }
    public Integer getDpbSize() {
        return this._dpbSize;
    }
    public Integer getKeyintMax() {
        return this._keyintMax;
    }
    public Integer getKeyintMin() {
        return this._keyintMin;
    }
    public Integer getScenecutThreshold() {
        return this._scenecutThreshold;
    }
    public Boolean getIntraRefresh() {
        return this._intraRefresh;
    }
    public Integer getNumBFrame() {
        return this._numBFrame;
    }
    public Integer getBFrameAdpative() {
        return this._bFrameAdpative;
    }
    public Integer getBFrameBias() {
        return this._bFrameBias;
    }
    public Integer getBFramePyramid() {
        return this._bFramePyramid;
    }
    public Boolean getOpenGOP() {
        return this._openGOP;
    }
    public Boolean getBluerayCompat() {
        return this._bluerayCompat;
    }
    public Boolean getDeblockingFilter() {
        return this._deblockingFilter;
    }
    public Integer getDeblockingFilterAlphac0() {
        return this._deblockingFilterAlphac0;
    }
    public Integer getDeblockingFilterBeta() {
        return this._deblockingFilterBeta;
    }
    public Boolean getCabac() {
        return this._cabac;
    }
    public Integer getCabacInitIDC() {
        return this._cabacInitIDC;
    }
    public Boolean getInterlaced() {
        return this._interlaced;
    }
    public Boolean getConstrainedIntra() {
        return this._constrainedIntra;
    }
    public Integer getIntra() {
        return this._intra;
    }
    public Integer getInter() {
        return this._inter;
    }
    public Boolean getTransform8x8() {
        return this._transform8x8;
    }
    public Integer getWeightedPred() {
        return this._weightedPred;
    }
    public Boolean getWeightedBipred() {
        return this._weightedBipred;
    }
    public Integer getDirectedMvPred() {
        return this._directedMvPred;
    }
    public Integer getChromaQPOffset() {
        return this._chromaQPOffset;
    }
    public Integer getMeMethod() {
        return this._meMethod;
    }
    public Integer getMeRange() {
        return this._meRange;
    }
    public Integer getMvRange() {
        return this._mvRange;
    }
    public Integer getMvRangeThread() {
        return this._mvRangeThread;
    }
    public Integer getSubpelRefine() {
        return this._subpelRefine;
    }
    public Boolean getChromaMe() {
        return this._chromaMe;
    }
    public Boolean getMixedReferences() {
        return this._mixedReferences;
    }
    public Integer getTrellis() {
        return this._trellis;
    }
    public Boolean getFastPskip() {
        return this._fastPskip;
    }
    public Boolean getDctDecimate() {
        return this._dctDecimate;
    }
    public Integer getNoiseReduction() {
        return this._noiseReduction;
    }
    public Float getPsyRd() {
        return this._psyRd;
    }
    public Float getPsyTrellis() {
        return this._psyTrellis;
    }
    public Boolean getPsy() {
        return this._psy;
    }
    public Integer getInterLumaDeadzone() {
        return this._interLumaDeadzone;
    }
    public Integer getIntraLumaDeadzone() {
        return this._intraLumaDeadzone;
    }
    public Boolean getPsnr() {
        return this._psnr;
    }
    public Boolean getSsim() {
        return this._ssim;
    }
    public Integer getRcMethod() {
        return this._rcMethod;
    }
    public Integer getQpConstant() {
        return this._qpConstant;
    }
    public Integer getQpMin() {
        return this._qpMin;
    }
    public Integer getQpMax() {
        return this._qpMax;
    }
    public Integer getQpStep() {
        return this._qpStep;
    }
    public Integer getBitrate() {
        return this._bitrate;
    }
    public Float getRfConstant() {
        return this._rfConstant;
    }
    public Float getRfConstantMax() {
        return this._rfConstantMax;
    }
    public Float getRateTolerance() {
        return this._rateTolerance;
    }
    public Integer getVbvMaxBitrate() {
        return this._vbvMaxBitrate;
    }
    public Integer getVbvBufferSize() {
        return this._vbvBufferSize;
    }
    public Float getVbvBufferInit() {
        return this._vbvBufferInit;
    }
    public Float getIpFactor() {
        return this._ipFactor;
    }
    public Float getPbFactor() {
        return this._pbFactor;
    }
    public Integer getAqMode() {
        return this._aqMode;
    }
    public Float getAqStrength() {
        return this._aqStrength;
    }
    public Boolean getMbTree() {
        return this._mbTree;
    }
    public Integer getLookahead() {
        return this._lookahead;
    }
    public Float getQCompress() {
        return this._qCompress;
    }
    public Float getQBlur() {
        return this._qBlur;
    }
    public Float getComplexityBlur() {
        return this._complexityBlur;
    }
    public Integer getLeft() {
        return this._left;
    }
    public Integer getTop() {
        return this._top;
    }
    public Integer getRight() {
        return this._right;
    }
    public Integer getBottom() {
        return this._bottom;
    }
    public Integer getFramePacking() {
        return this._framePacking;
    }
    public Boolean getAud() {
        return this._aud;
    }
    public Boolean getRepeatHeaders() {
        return this._repeatHeaders;
    }
    public Boolean getAnnexb() {
        return this._annexb;
    }
    public Integer getSpsId() {
        return this._spsId;
    }
    public Boolean getVfrInput() {
        return this._vfrInput;
    }
    public Boolean getPulldown() {
        return this._pulldown;
    }
    public Long getFpsNum() {
        return this._fpsNum;
    }
    public Long getFpsDen() {
        return this._fpsDen;
    }
    public Long getTimebaseNum() {
        return this._timebaseNum;
    }
    public Long getTimebaseDen() {
        return this._timebaseDen;
    }
    public Boolean getTff() {
        return this._tff;
    }
    public Boolean getPicStruct() {
        return this._picStruct;
    }
    public Boolean getFakeInterlaced() {
        return this._fakeInterlaced;
    }
    public Integer getSliceMaxSize() {
        return this._sliceMaxSize;
    }
    public Integer getSliceMaxMBS() {
        return this._sliceMaxMBS;
    }
    public Integer getSliceCount() {
        return this._sliceCount;
    }
    /**
     * Setters store the argument with no validation. Passing null clears a setting back to unset,
     * and negative or out-of-range numbers are accepted unchanged.
     */
    public void setBuildVer(final Integer _buildVer) {
        this._buildVer = _buildVer;
    }
    public void setNumCPU(final Integer _numCPU) {
        this._numCPU = _numCPU;
    }
    public void setNumThreads(final Integer _numThreads) {
        this._numThreads = _numThreads;
    }
    public void setSlicedThreads(final Boolean _slicedThreads) {
        this._slicedThreads = _slicedThreads;
    }
    public void setDeterministic(final Boolean _deterministic) {
        this._deterministic = _deterministic;
    }
    public void setCpuIndependent(final Boolean _cpuIndependent) {
        this._cpuIndependent = _cpuIndependent;
    }
    public void setSyncLookahead(final Integer _syncLookahead) {
        this._syncLookahead = _syncLookahead;
    }
    public void setWidth(final Integer _width) {
        this._width = _width;
    }
    public void setHeight(final Integer _height) {
        this._height = _height;
    }
    public void setCsp(final Integer _csp) {
        this._csp = _csp;
    }
    public void setLevelIDC(final Integer _levelIDC) {
        this._levelIDC = _levelIDC;
    }
    public void setFrameTotal(final Integer _frameTotal) {
        this._frameTotal = _frameTotal;
    }
    public void setNalHRD(final Integer _nalHRD) {
        this._nalHRD = _nalHRD;
    }
    public void setSarH(final Integer _sarH) {
        this._sarH = _sarH;
    }
    public void setSarW(final Integer _sarW) {
        this._sarW = _sarW;
    }
    public void setOverscan(final Integer _overscan) {
        this._overscan = _overscan;
    }
    public void setVidFormat(final Integer _vidFormat) {
        this._vidFormat = _vidFormat;
    }
    public void setFullrange(final Boolean _fullrange) {
        this._fullrange = _fullrange;
    }
    public void setColorprim(final Integer _colorprim) {
        this._colorprim = _colorprim;
    }
    public void setTransfer(final Integer _transfer) {
        this._transfer = _transfer;
    }
    public void setColmatrix(final Integer _colmatrix) {
        this._colmatrix = _colmatrix;
    }
    public void setChromaLoc(final Integer _chromaLoc) {
        this._chromaLoc = _chromaLoc;
    }
    public void setFrameReference(final Integer _frameReference) {
        this._frameReference = _frameReference;
    }
    public void setDpbSize(final Integer _dpbSize) {
        this._dpbSize = _dpbSize;
    }
    public void setKeyintMax(final Integer _keyintMax) {
        this._keyintMax = _keyintMax;
    }
    public void setKeyintMin(final Integer _keyintMin) {
        this._keyintMin = _keyintMin;
    }
    public void setScenecutThreshold(final Integer _scenecutThreshold) {
        this._scenecutThreshold = _scenecutThreshold;
    }
    public void setIntraRefresh(final Boolean _intraRefresh) {
        this._intraRefresh = _intraRefresh;
    }
    public void setNumBFrame(final Integer _numBFrame) {
        this._numBFrame = _numBFrame;
    }
    public void setBFrameAdpative(final Integer _bFrameAdpative) {
        this._bFrameAdpative = _bFrameAdpative;
    }
    public void setBFrameBias(final Integer _bFrameBias) {
        this._bFrameBias = _bFrameBias;
    }
    public void setBFramePyramid(final Integer _bFramePyramid) {
        this._bFramePyramid = _bFramePyramid;
    }
    public void setOpenGOP(final Boolean _openGOP) {
        this._openGOP = _openGOP;
    }
    public void setBluerayCompat(final Boolean _bluerayCompat) {
        this._bluerayCompat = _bluerayCompat;
    }
    public void setDeblockingFilter(final Boolean _deblockingFilter) {
        this._deblockingFilter = _deblockingFilter;
    }
    public void setDeblockingFilterAlphac0(final Integer _deblockingFilterAlphac0) {
        this._deblockingFilterAlphac0 = _deblockingFilterAlphac0;
    }
    public void setDeblockingFilterBeta(final Integer _deblockingFilterBeta) {
        this._deblockingFilterBeta = _deblockingFilterBeta;
    }
    public void setCabac(final Boolean _cabac) {
        this._cabac = _cabac;
    }
    public void setCabacInitIDC(final Integer _cabacInitIDC) {
        this._cabacInitIDC = _cabacInitIDC;
    }
    public void setInterlaced(final Boolean _interlaced) {
        this._interlaced = _interlaced;
    }
    public void setConstrainedIntra(final Boolean _constrainedIntra) {
        this._constrainedIntra = _constrainedIntra;
    }
    public void setIntra(final Integer _intra) {
        this._intra = _intra;
    }
    public void setInter(final Integer _inter) {
        this._inter = _inter;
    }
    public void setTransform8x8(final Boolean _transform8x8) {
        this._transform8x8 = _transform8x8;
    }
    public void setWeightedPred(final Integer _weightedPred) {
        this._weightedPred = _weightedPred;
    }
    public void setWeightedBipred(final Boolean _weightedBipred) {
        this._weightedBipred = _weightedBipred;
    }
    public void setDirectedMvPred(final Integer _directedMvPred) {
        this._directedMvPred = _directedMvPred;
    }
    public void setChromaQPOffset(final Integer _chromaQPOffset) {
        this._chromaQPOffset = _chromaQPOffset;
    }
    public void setMeMethod(final Integer _meMethod) {
        this._meMethod = _meMethod;
    }
    public void setMeRange(final Integer _meRange) {
        this._meRange = _meRange;
    }
    public void setMvRange(final Integer _mvRange) {
        this._mvRange = _mvRange;
    }
    public void setMvRangeThread(final Integer _mvRangeThread) {
        this._mvRangeThread = _mvRangeThread;
    }
    public void setSubpelRefine(final Integer _subpelRefine) {
        this._subpelRefine = _subpelRefine;
    }
    public void setChromaMe(final Boolean _chromaMe) {
        this._chromaMe = _chromaMe;
    }
    public void setMixedReferences(final Boolean _mixedReferences) {
        this._mixedReferences = _mixedReferences;
    }
    public void setTrellis(final Integer _trellis) {
        this._trellis = _trellis;
    }
    public void setFastPskip(final Boolean _fastPskip) {
        this._fastPskip = _fastPskip;
    }
    public void setDctDecimate(final Boolean _dctDecimate) {
        this._dctDecimate = _dctDecimate;
    }
    public void setNoiseReduction(final Integer _noiseReduction) {
        this._noiseReduction = _noiseReduction;
    }
    public void setPsyRd(final Float _psyRd) {
        this._psyRd = _psyRd;
    }
    public void setPsyTrellis(final Float _psyTrellis) {
        this._psyTrellis = _psyTrellis;
    }
    public void setPsy(final Boolean _psy) {
        this._psy = _psy;
    }
    public void setInterLumaDeadzone(final Integer _interLumaDeadzone) {
        this._interLumaDeadzone = _interLumaDeadzone;
    }
    public void setIntraLumaDeadzone(final Integer _intraLumaDeadzone) {
        this._intraLumaDeadzone = _intraLumaDeadzone;
    }
    public void setPsnr(final Boolean _psnr) {
        this._psnr = _psnr;
    }
    public void setSsim(final Boolean _ssim) {
        this._ssim = _ssim;
    }
    public void setRcMethod(final Integer _rcMethod) {
        this._rcMethod = _rcMethod;
    }
    public void setQpConstant(final Integer _qpConstant) {
        this._qpConstant = _qpConstant;
    }
    public void setQpMin(final Integer _qpMin) {
        this._qpMin = _qpMin;
    }
    public void setQpMax(final Integer _qpMax) {
        this._qpMax = _qpMax;
    }
    public void setQpStep(final Integer _qpStep) {
        this._qpStep = _qpStep;
    }
    public void setBitrate(final Integer _bitrate) {
        this._bitrate = _bitrate;
    }
    public void setRfConstant(final Float _rfConstant) {
        this._rfConstant = _rfConstant;
    }
    public void setRfConstantMax(final Float _rfConstantMax) {
        this._rfConstantMax = _rfConstantMax;
    }
    public void setRateTolerance(final Float _rateTolerance) {
        this._rateTolerance = _rateTolerance;
    }
    public void setVbvMaxBitrate(final Integer _vbvMaxBitrate) {
        this._vbvMaxBitrate = _vbvMaxBitrate;
    }
    public void setVbvBufferSize(final Integer _vbvBufferSize) {
        this._vbvBufferSize = _vbvBufferSize;
    }
    public void setVbvBufferInit(final Float _vbvBufferInit) {
        this._vbvBufferInit = _vbvBufferInit;
    }
    public void setIpFactor(final Float _ipFactor) {
        this._ipFactor = _ipFactor;
    }
    public void setPbFactor(final Float _pbFactor) {
        this._pbFactor = _pbFactor;
    }
    public void setAqMode(final Integer _aqMode) {
        this._aqMode = _aqMode;
    }
    public void setAqStrength(final Float _aqStrength) {
        this._aqStrength = _aqStrength;
    }
    public void setMbTree(final Boolean _mbTree) {
        this._mbTree = _mbTree;
    }
    public void setLookahead(final Integer _lookahead) {
        this._lookahead = _lookahead;
    }
    public void setQCompress(final Float _qCompress) {
        this._qCompress = _qCompress;
    }
    public void setQBlur(final Float _qBlur) {
        this._qBlur = _qBlur;
    }
    public void setComplexityBlur(final Float _complexityBlur) {
        this._complexityBlur = _complexityBlur;
    }
    public void setLeft(final Integer _left) {
        this._left = _left;
    }
    public void setTop(final Integer _top) {
        this._top = _top;
    }
    public void setRight(final Integer _right) {
        this._right = _right;
    }
    public void setBottom(final Integer _bottom) {
        this._bottom = _bottom;
    }
    public void setFramePacking(final Integer _framePacking) {
        this._framePacking = _framePacking;
    }
    public void setAud(final Boolean _aud) {
        this._aud = _aud;
    }
    public void setRepeatHeaders(final Boolean _repeatHeaders) {
        this._repeatHeaders = _repeatHeaders;
    }
    public void setAnnexb(final Boolean _annexb) {
        this._annexb = _annexb;
    }
    public void setSpsId(final Integer _spsId) {
        this._spsId = _spsId;
    }
    public void setVfrInput(final Boolean _vfrInput) {
        this._vfrInput = _vfrInput;
    }
    public void setPulldown(final Boolean _pulldown) {
        this._pulldown = _pulldown;
    }
    public void setFpsNum(final Long _fpsNum) {
        this._fpsNum = _fpsNum;
    }
    public void setFpsDen(final Long _fpsDen) {
        this._fpsDen = _fpsDen;
    }
    public void setTimebaseNum(final Long _timebaseNum) {
        this._timebaseNum = _timebaseNum;
    }
    public void setTimebaseDen(final Long _timebaseDen) {
        this._timebaseDen = _timebaseDen;
    }
    public void setTff(final Boolean _tff) {
        this._tff = _tff;
    }
    public void setPicStruct(final Boolean _picStruct) {
        this._picStruct = _picStruct;
    }
    public void setFakeInterlaced(final Boolean _fakeInterlaced) {
        this._fakeInterlaced = _fakeInterlaced;
    }
    public void setSliceMaxSize(final Integer _sliceMaxSize) {
        this._sliceMaxSize = _sliceMaxSize;
    }
    public void setSliceMaxMBS(final Integer _sliceMaxMBS) {
        this._sliceMaxMBS = _sliceMaxMBS;
    }
    public void setSliceCount(final Integer _sliceCount) {
        this._sliceCount = _sliceCount;
    }

    /**
     * Maps the wrapper's rate-control enum onto the integer method code. CBR and ABR give RC_ABR
     * (2); CRF, VBR, any other value and even a null rc give RC_CRF (1), because the equality
     * tests simply fail. CBR additionally writes NAL HRD 2, while other modes leave that field
     * untouched, so an earlier 2 survives a later non-CBR call.
     */
    public static X264Params applyRateControlMethod(final X264Params params, final X264Wrapper.RATE_CONTROL rc) {
        final int RC_CQP = 0;
        final int RC_CRF = 1;
        final int RC_ABR = 2;

        // Example: VBR is neither CBR nor ABR, so isABR is false and the method code becomes 1,
        // the same code CRF receives.
        final boolean isABR = rc == X264Wrapper.RATE_CONTROL.CBR || rc == X264Wrapper.RATE_CONTROL.ABR;

        params.setRcMethod(isABR ? RC_ABR : RC_CRF);
        if (rc == X264Wrapper.RATE_CONTROL.CBR) {
            params.setNalHRD(2);
        }
        return params;
    }

    /**
     * Writes both quality values only when rc is CRF; for every other mode the instance comes back
     * unchanged. A null crf or crfMax is stored as null, clearing any earlier value.
     */
    public static X264Params applyCRFConstants(final X264Params params, final X264Wrapper.RATE_CONTROL rc, final Float crf, final Float crfMax) {
        if (rc == X264Wrapper.RATE_CONTROL.CRF) {
            params.setRfConstant(crf);
            params.setRfConstantMax(crfMax);
        }
        return params;
    }

    /**
     * Converts a keyframe interval given in seconds into frames. All three inputs must be positive
     * or the existing maximum is left alone. The product is computed in long because fpsNum is
     * long, then truncated by integer division and the int cast. Example: 2 seconds at 30000/1001
     * gives 60000 / 1001 = 59 frames.
     */
    public static X264Params applyKeyintSec(final X264Params params, final int keyintSec, final long fpsNum, final long fpsDen) {
        if (keyintSec > 0 && fpsNum > 0 && fpsDen > 0) {
            params.setKeyintMax((int)((keyintSec * fpsNum) / fpsDen));
        }
        return params;
    }

    /**
     * Marks the stream as CBR through NAL HRD only. It does not touch the method code, the bitrate
     * or the VBV fields, so callers set those separately.
     */
    public static X264Params applyCBR(final X264Params params) {
        params.setNalHRD(2);
        return params;
    }

    /**
     * Stores the ceiling and the buffer exactly as given. The CBR presets call this with the
     * bitrate as the buffer size when no frame rate is available.
     */
    public static X264Params applyVBVCeilingBufferSize(final X264Params params, final int bitrate, final int buffSize) {
        params.setVbvMaxBitrate(bitrate);
        params.setVbvBufferSize(buffSize);
        return params;
    }

    /**
     * Uses integer division, so the result truncates, and an fps of zero throws
     * ArithmeticException. Both CBR and ConstrainedCRF guard against that by calling this only
     * when fps is greater than zero. Example: 3000 at 60 fps gives a buffer of 50, and 2500 at 30
     * fps gives 83.
     */
    public static X264Params applyVBVCeilingFPS(final X264Params params, final int bitrate, final int fps) {
        params.setVbvMaxBitrate(bitrate);
        // Buffer sized to a single frame's share of the bitrate
        params.setVbvBufferSize(bitrate / fps);
        return params;
    }

    @Data
    public static class Build155 extends X264Params {
        @Getter
        private Integer _lookaheadThreads = null;
        @Getter
        private Integer _bitDepth = null;
        @Getter
        private Integer _avcIntraClass = null;
        @Getter
        private Boolean _mbInfo = null;
        @Getter
        private Boolean _mbInfoUpdate = null;
        @Getter
        private Boolean _filler = null;
        @Getter
        private Integer _alternativeTransfer = null;
        @Getter
        private Boolean _stitchable = null;
        @Getter
        private Integer _sliceMinMBS = null;
        @Getter
        private Integer _sliceCountMax = null;

        /**
         * super() runs the base initializers first, including the build number 122. The call after
         * it then replaces that with 155, so any subclass constructor that runs afterwards already
         * sees 155.
         */
        public Build155() {
            super();
            setBuildVer(155);
        }

        public void setLookaheadThreads(final Integer _lookaheadThreads) {
            this._lookaheadThreads = _lookaheadThreads;
        }
        public void setBitDepth(final Integer _bitDepth) {
            this._bitDepth = _bitDepth;
        }
        public void setAvcIntraClass(final Integer _avcIntraClass) {
            this._avcIntraClass = _avcIntraClass;
        }
        public void setMbInfo(final Boolean _mbInfo) {
            this._mbInfo = _mbInfo;
        }
        public void setMbInfoUpdate(final Boolean _mbInfoUpdate) {
            this._mbInfoUpdate = _mbInfoUpdate;
        }
        public void setFiller(final Boolean _filler) {
            this._filler = _filler;
        }
        public void setAlternativeTransfer(final Integer _alternativeTransfer) {
            this._alternativeTransfer = _alternativeTransfer;
        }
        public void setStitchable(final Boolean _stitchable) {
            this._stitchable = _stitchable;
        }
        public void setSliceMinMBS(final Integer _sliceMinMBS) {
            this._sliceMinMBS = _sliceMinMBS;
        }
        public void setSliceCountMax(final Integer _sliceCountMax) {
            this._sliceCountMax = _sliceCountMax;
        }
    }


    /**
     * A preset built on the base class, so it keeps build number 122. It fills keyframe bounds,
     * bitrate, CRF pair and VBV from DEFAULTS, then selects CBR.
     */
    public static class LIVE_STREAMING_LOW extends X264Params {
        public LIVE_STREAMING_LOW() {
            super();

            setKeyintMax(DEFAULTS.KEYINT_MAX);

            setKeyintMin(DEFAULTS.KEYINT_MIN);


            // Bitrate
            setBitrate(DEFAULTS.TARGET_BITRATE);

            // The CRF values are stored even though the final call picks the ABR method code. Both
            // sets of fields remain populated on the instance.
            setRfConstant(DEFAULTS.CRF);
            setRfConstantMax(DEFAULTS.CRF_MAX);

            // VBV max bitrate
            setVbvMaxBitrate(DEFAULTS.VBV_MAX_BITRATE);
            // VBV buffer size
            setVbvBufferSize(DEFAULTS.VBV_BUFF_SIZE);

            // Only the method code (2) and NAL HRD (2) change here. No earlier line writes those
            // two fields, so this call's position among the setters makes no difference to the
            // result.
            applyRateControlMethod(this, X264Wrapper.RATE_CONTROL.CBR);
        }
    }

    /**
     * A low-latency preset with a fixed 3000 VBV ceiling and a very small buffer of 100 on top of
     * a CRF of 30.
     */
    public static class FAMORI_LOW_LATENCY_3K extends X264Params {
        public FAMORI_LOW_LATENCY_3K(final int fps) {
            super();

            setRfConstant(30f);

            setVbvMaxBitrate(3000);

            setVbvBufferSize(100);

            // Refresh periodically
            setIntraRefresh(true);

            // A fixed maximum slice size; the value is taken as is, with nothing here deriving it
            // from other settings.
            setSliceMaxSize(1500);

            // One keyframe interval per second of frames
            setKeyintMax(fps);

            // One reference frame for each prediction.
            setFrameReference(1);

            // The CRF path gives method code 1 and leaves NAL HRD null, since no earlier line in
            // this constructor set it.
            applyRateControlMethod(this, X264Wrapper.RATE_CONTROL.CRF);
        }
    }

    /**
     * Takes the motion-estimation method and B-frame count from the caller and hard-codes the
     * rest. applyCBR writes only NAL HRD, so the method code and bitrate stay null here.
     */
    public static class PUBG extends X264Params {
        public PUBG(final int me, final int numBFrames) {
            super();

            applyCBR(this);
            setTrellis(0);

            setMeMethod(me);
            setLookahead(20);
            setFrameReference(1);
            setChromaQPOffset(0);
            setNumBFrame(numBFrames);
            setSubpelRefine(1);
            setBFrameAdpative(1);
            setMixedReferences(false);
            setCabac(true);
            setQpStep(4);
            setBFramePyramid(2);
            setMbTree(true);
            setChromaMe(true);
            setPsy(true);
            setFastPskip(true);
            // A fixed sync lookahead of 6 sits beside a rate-control lookahead of 20 set above;
            // the two are separate fields.
            setSyncLookahead(6);

            // Deblocking is switched on with alpha 1 and beta 0. All three values are fixed
            // literals independent of the constructor arguments.
            setDeblockingFilter(true);
            setDeblockingFilterAlphac0(1);
            setDeblockingFilterBeta(0);
        }
    }

    /**
     * Sets only adaptive quantization, adaptive B-frames, three B-frames and a lookahead of 30.
     * Every other field keeps the base defaults, including a null method code and null bitrate.
     */
    public static class Stephen extends X264Params {
        public Stephen() {
            super();

            setAqMode(1);
            setAqStrength(1f);
            setBFrameAdpative(1);
            setNumBFrame(3);
            setLookahead(30);
        }
    }

    /**
     * Extends Build155, so it carries build number 155. It sets a 500 bitrate, CRF 30, intra
     * refresh and a 30-frame maximum interval, but never sets a method code, which therefore stays
     * null.
     */
    public static class NginxRTMPLowLatency extends X264Params.Build155 {
        public NginxRTMPLowLatency() {
            super();

            setBitrate(500);
            setRfConstant(30f);
            setIntraRefresh(true);
            setKeyintMax(30);
        }
    }

    /**
     * Constant-bitrate preset on Build155. The caller's bitrate becomes both the target and the
     * VBV ceiling; the buffer size depends on whether a frame rate was supplied.
     */
    public static class CBR extends X264Params.Build155 {
        public CBR(final int bitrate, final int fps) {
            super();

            setBitrate(bitrate);

            applyCBR(this);

            // The fps check keeps applyVBVCeilingFPS from dividing by zero. Example: bitrate 6000
            // at 60 fps gives a buffer of 100, while fps 0 falls to the else branch and gives a
            // buffer of 6000.
            if (fps > 0) {
                applyVBVCeilingFPS(this, bitrate, fps);
            } else {
                applyVBVCeilingBufferSize(this, bitrate, bitrate);
            }
        }
    }

    /**
     * Pairs a CRF value with CBR signalling and a VBV cap. The bitrate argument feeds only the VBV
     * ceiling and buffer and is never written to the target bitrate field, which stays null.
     */
    public static class ConstrainedCRF extends X264Params.Build155 {
        public ConstrainedCRF(final float crf, final int bitrate, final int fps) {
            super();
            setRfConstant(crf);
            applyCBR(this);
            // Same fps split as the CBR preset. Example: bitrate 4000 at 25 fps gives a buffer of
            // 160, and fps 0 gives a buffer of 4000.
            if (fps > 0) {
                applyVBVCeilingFPS(this, bitrate, fps);
            } else {
                applyVBVCeilingBufferSize(this, bitrate, bitrate);
            }
        }
    }

    /**
     * Builds a full configuration from explicit dimensions, frame rate, rate-control mode and VBV
     * choices. CRF mode zeroes the bitrate and buffer, while the other modes zero or keep the
     * quality value as worked through below.
     */
    public static class OBS extends X264Params.Build155 {
        /**
         * Reference values for callers of this constructor. BUFSIZE is initialised from BITRATE,
         * so the two stay equal if BITRATE is edited.
         */
        public static class DEFAULT {
            public static final int BITRATE = 2500;
            public static final boolean USE_BUFSIZE = false;
            public static final int BUFSIZE = BITRATE;
            public static final int KEYINT_SEC = 2;
            public static final float CRF = 23.0f;
        }

        public OBS(
                final int w,
                final int h,
                final long fpsNum,
                final long fpsDen,
                final X264Wrapper.RATE_CONTROL rc,
                final int bitrate,
                final int buffSize,
                final float crf,
                final int keyintSec,
                final boolean useBufSize,
                final int bFrame
        ) {
            super();

            boolean isCBR = rc == X264Wrapper.RATE_CONTROL.CBR;
            boolean isVBR = rc == X264Wrapper.RATE_CONTROL.VBR;
            boolean isABR = rc == X264Wrapper.RATE_CONTROL.ABR;
            boolean isCRF = rc == X264Wrapper.RATE_CONTROL.CRF;

            // ABR method for ABR and CBR, CRF method otherwise
            final int rcMethod = 1 + (isCRF ? 0 : (isABR || isCBR ? 1 : 0));

            // Only ABR and CBR force the quality value to 0; VBR keeps the supplied crf. Example:
            // VBR with crf 23 stores 23, and CBR with crf 23 stores 0.
            final float rfConstant = isABR || isCBR ? 0 : crf;

            // If CRF, no buffersize or bitrate, just guide the quality via crf
            // Else, buffsize (VBV or ABR) with bitrate cap and avg
            final int effectiveBitrate = isCRF ? 0 : bitrate;
            // Example: bitrate 4000 with useBufSize false gives a buffer of 4000, and with
            // useBufSize true and buffSize 8000 it gives 8000. CRF gives 0 for both bitrate and
            // buffer regardless of the flags.
            final int effectiveBuffSize = isCRF ? 0 : (useBufSize ? buffSize : effectiveBitrate);

            // Only keyintSec is checked here. A zero fpsDen makes the long division throw
            // ArithmeticException, and a non-positive keyintSec leaves the maximum interval null.
            // Example: 2 seconds at 60/1 gives 120 frames.
            if (keyintSec > 0) {
                setKeyintMax((int)((keyintSec * fpsNum) / fpsDen));
            }

            // Written explicitly even though the field already starts false, so the constructor's
            // result does not depend on that initializer.
            setVfrInput(false);
            setVbvMaxBitrate(effectiveBitrate);
            setVbvBufferSize(effectiveBuffSize);
            setBitrate(effectiveBitrate);
            setWidth(w);
            setHeight(h);
            setFpsNum(fpsNum);
            setFpsDen(fpsDen);
            // A non-positive bFrame leaves the B-frame count null rather than storing 0.
            if (bFrame > 0) {
                setNumBFrame(bFrame);
            }

            // The method code and NAL HRD are written after the bitrate fields. None of these
            // setters reads another field, so their order does not affect the result.
            setRcMethod(rcMethod);
            if (isCBR) {
                setNalHRD(2);
            }
            // Written last, but only this single quality value is set. The CRF maximum is never
            // touched here and remains null.
            setRfConstant(rfConstant);
        }
    }

    /**
     * Reuses the full constructor of its parent, then adds open GOP and 16 reference frames. Like
     * its parent it reports build number 155.
     */
    public static class OBS_HIGH_LATENCY extends X264Params.OBS {
        public OBS_HIGH_LATENCY(
                final int w,
                final int h,
                final long fpsNum,
                final long fpsDen,
                final X264Wrapper.RATE_CONTROL rc,
                final int bitrate,
                final int buffSize,
                final float crf,
                final int keyintSec,
                final boolean useBufSize
        ) {
            // Passing 16 satisfies the bFrame > 0 check in the parent, so every instance ends with
            // a B-frame count of 16.
            super(w, h, fpsNum, fpsDen, rc, bitrate, buffSize, crf, keyintSec, useBufSize, 16);
            setOpenGOP(true);
            setFrameReference(16);
        }
    }
}
