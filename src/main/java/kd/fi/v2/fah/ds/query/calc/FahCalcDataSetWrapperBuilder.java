/*
 * Prepares a data set whose rows carry calculated fields beside the source fields: each calculated
 * field is a mini-script expression over the row's fields, compiled when the wrapper is built.
 */
package kd.fi.v2.fah.ds.query.calc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptException;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.fi.v2.fah.scripts.engine.mini.ast.models.FahMiniScriptCompiledASTTree;
import kd.fi.v2.fah.scripts.helper.FahScriptHelper;

/**
 * Collects calculated fields in the order they are added, and turns them into a wrapper around the
 * same source data set only when build is called.
 */
public class FahCalcDataSetWrapperBuilder {
    private final DataSet source;
    /**
     * Maps field key to expression text. The LinkedHashMap keeps the order of the addCalcField
     * calls, and build hands the compiled trees on in that same order. Adding a key a second time
     * replaces its expression but keeps the key's first position.
     */
    private final Map<String, String> calcFields = new LinkedHashMap<>();
    /**
     * Used only as the prefix of the error message when an expression fails to compile; when
     * unset, the message starts with "null: ".
     */
    private String algoName;

    public FahCalcDataSetWrapperBuilder(DataSet source) {
        this.source = source;
    }

    public void setAlgoName(String algoName) {
        this.algoName = algoName;
    }

    public String getAlgoName() {
        return algoName;
    }

    public void addCalcField(String fieldKey, String expression) {
        calcFields.put(fieldKey, expression);
    }

    /**
     * Compiles every expression again on each call. The first expression that fails stops the
     * build, so no wrapper is made. With no calculated fields, the wrapper gets an empty map.
     */
    public FahCalcDataSetWrapper build() {
        Map<String, FahMiniScriptCompiledASTTree> compiled = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : calcFields.entrySet()) {
            try {
                // The cast needs the script engine to return a FahMiniScriptCompiledASTTree; any
                // other result fails with a ClassCastException, which the catch below does not
                // handle.
                compiled.put(e.getKey(), (FahMiniScriptCompiledASTTree) FahScriptHelper.compileScript(
                        FahScriptHelper.ScriptEngineType.Fah_Script, e.getValue()));
            } catch (ScriptException ex) {
                throw new KDBizException(algoName + ": " + ex.getMessage());
            }
        }
        return new FahCalcDataSetWrapper(source, compiled);
    }
}
