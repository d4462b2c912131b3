/*
 * Routes custom events raised by the front-end custom control to back-end handlers. customEvent
 * turns the event name into a ResponseType, looks up a Consumer in the map built by
 * buildResponseMap, and runs it. Only DATA_INIT is wired, and it calls the lazily created
 * VisualConditionManager to build and send the initial condition data. Names that match no
 * constant, and constants without a handler, are ignored without error.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.formplugin.eventcenter.visual.constant.VisualConditionConstants;

/**
 * @className FahVisualConditionPlugin
 * @description 可视化规则条件配置中转插件类
 * <p>作用：负责接收vue端发送过来的请求，按照不同的约定分发到不同的处理器中进行相关的处理，形成统一的回应内容，再回传vue端</p>
 */
public class FahVisualConditionPlugin extends AbstractFormPlugin {

    private VisualConditionManager manager;

    /**
     * The manager is created on the first call and reused afterwards, keeping the view, model and
     * page cache current at that moment.
     */
    public VisualConditionManager getManager() {
        if (manager == null) {
            this.manager = VisualConditionManager.of(getView(), getModel(), getPageCache());
        }
        return manager;
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        // getByName returns null for an unknown name, and HashMap.get(null) then yields null, so
        // the non-null check below drops the event.
        Consumer<CustomEventArgs> eventHandler = getEventHandler(VisualConditionConstants.ResponseType.getByName(eventName));
        if (Objects.nonNull(eventHandler)) {
            eventHandler.accept(evt);
        }
    }

    /**
     * 根据事件类型获取对应的事件处理方法
     *
     * @param responseType 回应事件
     * @return java.util.function.Consumer<kd.bos.form.events.CustomEventArgs>
     */
    public Consumer<CustomEventArgs> getEventHandler(VisualConditionConstants.ResponseType responseType) {
        return buildResponseMap().get(responseType);
    }

    /**
     * <h3>组装事件map，集中管理具体的处理动作</h3>
     *
     * @return java.util.Map<kd.fi.v2.fah.formplugin.eventcenter.visual.constant.VisualConditionConstants.ResponseType, java.util.function.Consumer<kd.bos.form.events.CustomEventArgs>>
     * @see #getEventHandler(VisualConditionConstants.ResponseType)
     */
    private Map<VisualConditionConstants.ResponseType, Consumer<CustomEventArgs>> buildResponseMap() {
        Map<VisualConditionConstants.ResponseType, Consumer<CustomEventArgs>> responseMap = new HashMap<>();
        // 对应的后端处理方法
        responseMap.put(VisualConditionConstants.ResponseType.DATA_INIT, (evt) -> this.getManager().initializeVisualConditionData());
        return responseMap;
    }
}
