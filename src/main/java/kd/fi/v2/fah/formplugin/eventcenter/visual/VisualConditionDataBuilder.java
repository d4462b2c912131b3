/*
 * Turns the condition-branch rows of a form data model into a JSON graph of nodes and edges that a
 * front-end canvas draws. buildVisualizationConditionData reads the usage, the entry rows, the
 * source bill and the branch id, and indexes the rows in ConditionGraphInfo. It then hands control
 * to processNodes, which walks the rows in order and appends start, condition and value-setting
 * nodes to orderedNodes and links to edges. Each node's position is derived from nodes built
 * earlier, so the order of the rows and the order of the calls both shape the layout.
 * Value-setting content comes from buildValueSettingFromNode. Depending on usage, it queries
 * dispatch rule names or the target-field output rows together with their extraction
 * configuration.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.MultiLangUtil;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.ConditionOperatorCodeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.formplugin.eventcenter.visual.model.Edge;
import kd.fi.v2.fah.formplugin.eventcenter.visual.model.EdgeData;
import kd.fi.v2.fah.formplugin.eventcenter.visual.model.EdgeStyle;
import kd.fi.v2.fah.formplugin.eventcenter.visual.model.FieldValue;
import kd.fi.v2.fah.formplugin.eventcenter.visual.model.NodeData;
import kd.fi.v2.fah.formplugin.eventcenter.visual.model.NodeMeasured;
import kd.fi.v2.fah.formplugin.eventcenter.visual.model.NodePosition;
import kd.fi.v2.fah.formplugin.eventcenter.visual.model.OrderedNode;
import kd.fi.v2.fah.formplugin.eventcenter.visual.model.ValueSetting;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.utils.ExtractFieldUtils;

/**
 * 可视化条件数据构建器，将条件数据构建成可视化条件数据
 */
public class VisualConditionDataBuilder {
	/**
	 * Source of every value read by this builder. The public constructor already dereferences it,
	 * so it must not be null there; it is null only in instances restored from JSON.
	 */
	private final transient IDataModel dataModel;
	/**
	 * 目标字段数量，最多取3，用于计算节点的纵向偏移
	 */
	private final transient int targetFieldMin;
	//是否有效
	private boolean isValid;
	/**
	 * 使用方式
	 */
	private String usage = "";
	/**
	 * 存储所有关系边信息的边列表
	 */
	private List<Edge> edges;
	/**
	 * 有序节点列表，按构建顺序存放
	 */
	private List<OrderedNode<ValueSetting>> orderedNodes;

	/**
	 * The list sizes are only initial capacities; both lists grow as needed.
	 */
	public VisualConditionDataBuilder(IDataModel dataModel) {
		this.dataModel = dataModel;
		this.edges = new ArrayList<>(24);
		this.orderedNodes = new ArrayList<>(32);
		// Computed once per builder from the current data entity. Later changes to the target
		// fields are not seen by this instance.
		this.targetFieldMin = Math.min(FahConditionSettingUtil.queryTargetFieldCount(this.getDataModel().getDataEntity()), 3);
	}

	/**
	 * Used by fromJsonString; such an instance has no data model.
	 */
	private VisualConditionDataBuilder() {
		this.dataModel = null;
		this.edges = new ArrayList<>(24);
		this.orderedNodes = new ArrayList<>(32);
		this.targetFieldMin = 0;
	}

	private Long getModelId(){
		return (Long) this.getDataModel().getValue("id");
	}

	/**
	 * 构建可视化条件数据
	 *
	 * @return 条件数据的JSON格式。如果数据构建成功，则前端可以通过该JSON格式绘制可视化条件；如果数据构建异常，则前端绘制空画布
	 */
	public String buildVisualizationConditionData() {
		// The whole build runs inside this try, so any runtime failure while reading, querying or
		// laying out yields the empty canvas "{}" instead of an exception.
		try {
			this.setIsValid(true);
			//使用方式
			final Object usageValue = this.getDataModel().getValue("usage");
			// Kept for serialization only. The methods that need the usage read it again from the
			// model and parse it with FahMulConditionUsageEnum.
			this.usage = ((usageValue != null) ? usageValue.toString() : "");
			// 获取分支信息所在的entryEntity
			final DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getDataModel().getEntryEntity("entryentity");
			// 源单标识
			final String sourceBill = (String) this.getDataModel().getValue("srcbill_id");
			// 分支ID
			final Long branchId = (Long) this.getDataModel().getValue("valuesetting");

			// 校验并构建条件图信息
			final ConditionGraphInfo graphNodeInfo = ConditionGraphInfo.validateAndBuildConditionGraphInfo(entryEntity, branchId);
			// 如果分支信息为空，则画布为空
			if (graphNodeInfo.isBranchEmpty) {
				// Reached only when the branch id is null; ConditionGraphInfo reports the branch
				// as empty in no other case.
				return "{}";
			}

			// 处理节点
			processNodes(entryEntity, sourceBill, branchId, graphNodeInfo);

			// Reached only after processNodes has filled edges and orderedNodes.
			return this.toJsonString();
		} catch (Exception e) {
			// 有任何异常画布为空
			return "{}";
		}
	}

	/**
	 * 处理节点信息
	 *
	 * @param entryEntity 分支信息所在的DynamicObjectCollection
	 * @param sourceBill  源单标识
	 * @param branchId    分支ID
	 * @param graphInfo   条件图信息
	 */
	private void processNodes(DynamicObjectCollection entryEntity, String sourceBill, Long branchId, ConditionGraphInfo graphInfo) {
		// These three references carry state from one row to the next. startNode is the start of
		// the current chain. previousConditionNode is the parent used for edges and vertical
		// spacing. previousValueNode is the last value node, which anchors the next vertical step.
		OrderedNode<ValueSetting> startNode = null;
		OrderedNode<ValueSetting> previousConditionNode = null;
		OrderedNode<ValueSetting> previousValueNode = null;
		// Each row is one link from its node to its nextnode. A node can appear in several rows,
		// but it is built only once, guarded by initNodeStatus.
		for (DynamicObject entry : entryEntity) {
			final String nodeNumber = entry.getString("node");
			final Long entryId = entry.getLong("id");
			final String nextNodeNumber = entry.getString("nextnode");
			// This per-row value is later passed as the branchId argument to
			// buildValueSettingFromNode.
			final long valueSettingId = entry.getLong("valuesetting");

			// 已初始化的节点不再构建条件节点
			if (!graphInfo.initNodeStatus.get(nodeNumber)) {
				// 第一个父节点为空是开始节点
				if (graphInfo.childToParentMap.row(nodeNumber).isEmpty()) {
					// A node that no row names as its nextnode opens a new chain. The first start
					// node sits at (110,20); a later one sits 200 below the last value node, e.g.
					// a value node at y=430 puts it at y=630.
					final NodePosition position = NodePosition.of(110, previousValueNode == null ? 20 : previousValueNode.getPosition().getY() + 200);
					startNode = buildStartNode(position);
					this.getOrderedNodes().add(startNode);
					// Resetting both references makes the chain's first condition node position
					// itself from the new start node rather than from the previous chain.
					previousConditionNode = null;
					previousValueNode = null;
				}

				// 构建节点标签
				final String label = buildNodeLabel(entry, sourceBill, nodeNumber);
				//先获取当前节点的父节点数据（可能有多条父节点，因为有结束节点），如果父节点存在，则生成条件类型节点，通过父节点的条件进行连线
				final Iterator<Map.Entry<String, Long>> iterator = graphInfo.childToParentMap.row(nodeNumber).entrySet().iterator();

				//如果第一次循环中没有父节点、说明当前节点是链路中的第一个节点
				// 第一个节点，没有条件值信息，以开始节点为父节点
				if (!iterator.hasNext()) {
					//构建默认的条件设置
					final ValueSetting valueSetting = ValueSetting.of("", new ArrayList<>());
					// With both previous nodes null, the node goes to start x-20, start y+70. For
					// example, a start node at (110,20) gives (90,90).
					final OrderedNode<ValueSetting> currentConditionNode = buildJudgeConditionNode(startNode, previousValueNode, previousConditionNode, nodeNumber, label, valueSetting);
					this.getOrderedNodes().add(currentConditionNode);
					graphInfo.initNodeStatus.put(nodeNumber, true);
					// 如果是第一个节点，那么其父节点就是开始节点信息，否则以上一个节点为父节点
					previousConditionNode = previousConditionNode == null ? startNode : previousConditionNode;
					// The first node of a chain always hangs below the start node through bottom
					// and top handles, with the default setting's label.
					this.getEdges().add(buildEdge(previousConditionNode, currentConditionNode, valueSetting.getConditionLabel(), Handle.BOTTOM_SOURCE, Handle.TOP_TARGET));
					previousConditionNode = currentConditionNode;
				}
				//存在一个或多个父节点时
				else {
					//当前节点如果存在多个父节点，说明发生了合流，需要特殊处理
					final boolean hasMultipleParentNodes = graphInfo.childToParentMap.row(nodeNumber).size() > 1;
					// Created on the first parent only; every further parent link reuses the same
					// node.
					OrderedNode<ValueSetting> currentConditionNode = null;
					while (iterator.hasNext()) {
						final Map.Entry<String, Long> parentEntry = iterator.next();
						// The label and field values come from the parent's row (parent node
						// number plus that row's entry id). The edge therefore shows the condition
						// that leads into this node.
						final ValueSetting valueSetting = buildValueSettingFromNode(parentEntry.getKey(), graphInfo.nodeDataMap, parentEntry.getValue(), sourceBill, valueSettingId);
						//第一轮循环时构建当前节点
						if (!graphInfo.initNodeStatus.get(nodeNumber)) {
							// Vertical position follows the last value node if one was built since
							// the start node; otherwise it is 280 below the previous condition
							// node.
							currentConditionNode = buildJudgeConditionNode(startNode, previousValueNode, previousConditionNode, nodeNumber, label, valueSetting);
							this.getOrderedNodes().add(currentConditionNode);
							graphInfo.initNodeStatus.put(nodeNumber, true);
						}
						// Effectively final copy so the lambda below can use it.
						final OrderedNode<ValueSetting> finalCurrentConditionNode = currentConditionNode;
						final String parentNodeNumber = parentEntry.getKey();
						//多对一的关系，每个父节点和当前节点之间都有一条连线
						//多个父节点时，除最后一个父节点外都使用侧边连线
						if (hasMultipleParentNodes) {
							// For a merge, the parent's condition node must already be built. If a
							// parent row comes later in entry order, no node is found and no edge
							// is drawn for that parent.
							this.getOrderedNodes().stream()
									.filter(orderedNode -> orderedNode.getType().equals("judgeConditionNode") && orderedNode.getNumber().equals(parentNodeNumber))
									.findFirst()
									.ifPresent(parentConditionNode -> {
										// hasNext is checked before iterator.remove below. The
										// last parent in the row's iteration order gets the
										// vertical bottom/top edge and the others get left-side
										// edges. HashBasedTable does not tie this order to entry
										// order.
										if (iterator.hasNext()) {
											this.getEdges().add(buildEdge(parentConditionNode, finalCurrentConditionNode, valueSetting.getConditionLabel(), Handle.LEFT_SOURCE, Handle.LEFT_TARGET));
										} else {
											this.getEdges().add(buildEdge(parentConditionNode, finalCurrentConditionNode, valueSetting.getConditionLabel(), Handle.BOTTOM_SOURCE, Handle.TOP_TARGET));
										}
									});
						}
						//非合流情况，父节点的第一条连线使用底部和顶部连接桩，其后的连线使用侧边连接桩
						else {
							//查找编号为当前节点的父节点对应的节点对象，如果没有找到，取上一个条件节点
							final OrderedNode<ValueSetting> actualParentNode = this.getOrderedNodes().stream()
									.filter(orderedNode -> orderedNode.getType().equals("judgeConditionNode") && orderedNode.getNumber().equals(parentNodeNumber))
									.findFirst()
									.orElse(previousConditionNode);
							//检查父节点的连接情况
							final long parentOutEdgeCount = this.getEdges().stream().filter(edge -> edge.getSource().equals(actualParentNode.getId())).count();
							//如果父节点没有连线，则使用底部和顶部连接桩
							if (parentOutEdgeCount == 0) {
								// The first branch out of a parent goes straight down. With
								// children B then C under P, B gets bottom/top and C, counted
								// after B's edge exists, gets left/left.
								this.getEdges().add(buildEdge(actualParentNode, currentConditionNode, valueSetting.getConditionLabel(), Handle.BOTTOM_SOURCE, Handle.TOP_TARGET));
							} else {
								this.getEdges().add(buildEdge(actualParentNode, currentConditionNode, valueSetting.getConditionLabel(), Handle.LEFT_SOURCE, Handle.LEFT_TARGET));
							}
						}
						// Advances even in the merge case, so the next row's fallback parent and
						// spacing use this node.
						previousConditionNode = currentConditionNode;
						// Removes the consumed parent link from the child's row of
						// childToParentMap, so each parent link is turned into an edge only once.
						iterator.remove();
					}
				}
			}


			// 如果下一个节点为空，说明是结束节点，则构建条件设置，添加节点，并与上一条件节点连接
			if (StringUtils.isBlank(nextNodeNumber) && previousConditionNode != null) {
				// The value setting is read from this node's own row (node number plus entry id).
				// This step runs even when the node was built earlier, as long as some condition
				// node exists.
				final ValueSetting setting = buildValueSettingFromNode(nodeNumber, graphInfo.nodeDataMap, entryId, sourceBill, valueSettingId);
				// The node is attached to whichever condition node was built or reached last and
				// is placed to its right.
				final OrderedNode<ValueSetting> valueNode = buildValueSettingNode(previousConditionNode, previousValueNode, nodeNumber, entryId, setting);
				this.getOrderedNodes().add(valueNode);
				// Value-setting edges always run from the condition node's right handle to the
				// value node's left handle.
				this.getEdges().add(buildEdge(previousConditionNode, valueNode, setting.getConditionLabel(), Handle.RIGHT_SOURCE, Handle.LEFT_TARGET));
				// Recorded so that the next condition or value node is stacked below this one.
				previousValueNode = valueNode;
			}
		}
	}

	/**
	 * 构建一条边
	 *
	 * @param sourceNode     源节点
	 * @param targetNode     目标节点
	 * @param conditionLabel 条件标签，边的标签
	 * @param sourceHandle   源节点的连接点位置
	 * @param targetHandle   目标节点的连接点位置
	 * @return 构建好的边对象
	 */
	private Edge buildEdge(OrderedNode<ValueSetting> sourceNode, OrderedNode<ValueSetting> targetNode, String conditionLabel, Handle sourceHandle, Handle targetHandle) {
		// The edge id depends only on the two node ids, and the data and style are fixed defaults.
		// Only the label and the handles differ between edges.
		return Edge.of(
				getEdgeId(sourceNode, targetNode),
				conditionLabel,
				sourceNode.getId(),
				sourceHandle.value,
				targetNode.getId(),
				targetHandle.value,
				EdgeData.of(false, ""),
				EdgeStyle.of("")
		);
	}

	/**
	 * 构建取值设置节点
	 *
	 * @param previousConditionNode 上一个条件节点
	 * @param previousValueNode     上一个取值设置节点（可能为空）
	 * @param nodeNumber            节点的唯一标识
	 * @param entryId               分支信息的ID
	 * @param setting               取值设置信息
	 * @return 构建好的取值设置节点对象
	 */
	private OrderedNode<ValueSetting> buildValueSettingNode(OrderedNode<ValueSetting> previousConditionNode, OrderedNode<ValueSetting> previousValueNode, String nodeNumber, Long entryId, ValueSetting setting) {
		// Label text is localized through ResManager, using the key and resource group given here.
		final String label = ResManager.loadKDString("取值设置", "VisualConditionDataBuilder_2", "fi-ai-formplugin");
		// The node data id is the entry id, while the ordered node below gets a freshly generated
		// id. The two ids are therefore different.
		final NodeData<ValueSetting> nodeData = NodeData.of(
				String.valueOf(entryId), //节点ID
				label, //节点标签
				"7", //节点类型, 7为取值设置节点
				"ValueSetting", //节点默认标签
				"", //节点备注
				false, //是否显示备注
				setting, //节点数据，也就是取值设置信息
				"0"  //输入数量
		);

		// 横坐标为上一个条件节点向右偏移250；纵坐标在存在上一个取值设置节点时以其为基准，否则以上一个条件节点为基准
		final int positionX = previousConditionNode.getPosition().getX() + 250;
		// Example with targetFieldMin 3: with no previous value node and a condition node at y=90,
		// this gives 90+10+3*20/2=130. A following value node then lands at 130+150+90=370. With a
		// condition at x=90, x is 340.
		final int positionY = previousValueNode == null ? previousConditionNode.getPosition().getY() + 10 + targetFieldMin * 20 / 2 : previousValueNode.getPosition().getY() + (150 + targetFieldMin * 30);

		final NodePosition position = NodePosition.of(positionX, positionY);

		return OrderedNode.of(
				String.valueOf(DB.genGlobalLongId()), //节点ID
				nodeNumber, //节点编号
				"valueSettingNode", //节点类型
				nodeData, //节点数据
				position
		);
	}

	/**
	 * 构建条件类型节点
	 *
	 * @param startNode             开始节点
	 * @param previousValueNode     上一个取值设置节点
	 * @param previousConditionNode 上一个条件节点
	 * @param nodeNumber            节点的唯一标识
	 * @param label                 节点标签
	 * @param valueSetting          取值设置信息
	 * @return 构建好的条件类型节点对象
	 */
	private OrderedNode<ValueSetting> buildJudgeConditionNode(OrderedNode<ValueSetting> startNode, OrderedNode<ValueSetting> previousValueNode, OrderedNode<ValueSetting> previousConditionNode, String nodeNumber, String label, ValueSetting valueSetting) {
		// The node data and the ordered node each get their own generated id. Edges refer to the
		// ordered node's id.
		final NodeData<ValueSetting> nodeData = NodeData.of(
				String.valueOf(DB.genGlobalLongId()), // 节点唯一标识
				label, // 节点标签
				"8", // 节点类型，8为条件类型
				"JudgeCondition", // 节点名称
				"", // 节点默认描述
				false,  // 是否有描述
				valueSetting, // 节点数据(包含取值设置信息)
				"0" // 输入数量
		);

		// 构建节点
		final NodePosition position = calculateNodePosition(startNode, previousValueNode, previousConditionNode);
		// The number stored here is what processNodes matches when it looks up parent condition
		// nodes.
		return OrderedNode.of(
				String.valueOf(DB.genGlobalLongId()), // 节点唯一标识
				nodeNumber,
				"judgeConditionNode", // 有序节点类型（自定义）
				nodeData, // 节点数据
				position // 节点位置
		);
	}

	/**
	 * 根据开始节点和上一个节点的位置信息计算当前节点的位置
	 * 纵坐标：存在上一个取值设置节点时为其Y+150加上字段的偏移值，否则存在上一个条件节点时为其Y+280，否则为开始节点的Y+70
	 * 横坐标：开始节点的X坐标-20
	 *
	 * @param startNode             开始节点
	 * @param previousValueNode     上一个取值设置节点
	 * @param previousConditionNode 上一个条件节点
	 * @return 当前节点的位置
	 */
	private NodePosition calculateNodePosition(OrderedNode<ValueSetting> startNode, OrderedNode<ValueSetting> previousValueNode, OrderedNode<ValueSetting> previousConditionNode) {
		// 计算节点位置
		final int yPosition;
		// 存在前一个取值设置节点时，以其位置为基准
		if (previousValueNode != null) {
			// For example, a value node at y=130 with targetFieldMin 2 gives 130+150+60=340.
			yPosition = previousValueNode.getPosition().getY() + 150 + targetFieldMin * 30;
		}
		// 以上一个条件节点的位置为基准
		else if (previousConditionNode != null) {
			// Used when no value node has been built since the current chain's start node.
			yPosition = previousConditionNode.getPosition().getY() + 280;
		} else {
			// 以开始节点的y坐标+70，没有开始节点时为70
			yPosition = startNode == null ? 70 : startNode.getPosition().getY() + 70;
		}

		// Every condition node shares one column, 20 left of the start node (110 becomes 90).
		// Without a start node, x is 70.
		final NodePosition position = NodePosition.of(startNode == null ? 70 : startNode.getPosition().getX() - 20, yPosition);
		return position;
	}

	/**
	 * 依赖于配置的字段时，需要将配置的字段名称和节点名称一起组成新的名称
	 *
	 * @param entry      分支信息
	 * @param sourceBill 源单标识
	 * @param node       节点标识
	 * @return 节点名称，由节点标识和字段名称组成
	 */
	private static String buildNodeLabel(DynamicObject entry, String sourceBill, String node) {
		// The label is the node number, a line break, and the full name resolved for the row's
		// field in the source bill. For example, node "N2" with no resolved name gives "N2:\r\n".
		final String field = entry.getString("field");
		final String fullNameByNumber = FahConditionSettingUtil.findFullNameByNumber(field, sourceBill);
		return String.format("%s:\r\n%s", node, fullNameByNumber != null ? fullNameByNumber : "");
	}

	/**
	 * 构建开始节点信息，自定义开始节点类型，方便前端绘制处理
	 *
	 * @param position 开始节点的位置
	 * @return 构建好的开始节点信息
	 */
	private OrderedNode<ValueSetting> buildStartNode(NodePosition position) {
		// The start label is localized through ResManager.
		final String startLabel = ResManager.loadKDString("开始", "VisualConditionDataBuilder_0", "fi-ai-formplugin");
		final NodeData<ValueSetting> startNodeData = NodeData.of(
				String.valueOf(DB.genGlobalLongId()),
				startLabel,
				"A",
				"StartNode",
				"",
				false,
				ValueSetting.of("", new ArrayList<>(0)),
				"0"
		);
		// The node number is empty and the type is "customNode", so the judgeConditionNode lookups
		// in processNodes never pick the start node as a parent. It is drawn at a fixed 50 by 50
		// size.
		return OrderedNode.of(
				String.valueOf(DB.genGlobalLongId()),
				"",
				"customNode",
				startNodeData,
				position,
				NodeMeasured.of(50, 50)
		);
	}

	// 提取出一个内部类来表示分支信息
	private static class ConditionGraphInfo {
		/**
		 * Row key is the node number, column key is the entry id, and the value is that entry row.
		 * This lets a specific row of a node that appears several times be fetched.
		 */
		final Table<String, Long, DynamicObject> nodeDataMap;
		/**
		 * Row key is the child (nextnode), column key is the parent (node), and the value is the
		 * parent row's entry id. If the same child–parent pair appears twice, the later entry id
		 * overwrites the earlier one.
		 */
		final Table<String, String, Long> childToParentMap;
		/**
		 * False until processNodes builds the condition node for that number.
		 */
		final Map<String, Boolean> initNodeStatus;
		/**
		 * True only when no branch id was given. In that case all three tables are null, and the
		 * caller returns before touching them.
		 */
		final boolean isBranchEmpty;

		ConditionGraphInfo(Table<String, Long, DynamicObject> nodeDataMap, Table<String, String, Long> childToParentMap,
						   Map<String, Boolean> initNodeStatus, boolean isBranchEmpty) {
			this.nodeDataMap = nodeDataMap;
			this.childToParentMap = childToParentMap;
			this.initNodeStatus = initNodeStatus;
			this.isBranchEmpty = isBranchEmpty;
		}

		/**
		 * 构建条件图信息
		 *
		 * @param entryEntity 分支信息所在的DynamicObjectCollection
		 * @param branchId	分支ID
		 * @return 条件图信息，nodeDataMap 节点信息，childToParentMap 下一个节点到当前节点及分录ID的映射，initNodeStatus 初始化完毕的节点无需再次初始化，isBranchEmpty 是否为空
		 */
		static ConditionGraphInfo validateAndBuildConditionGraphInfo(DynamicObjectCollection entryEntity, Long branchId) {
			// A null branch id short-circuits without reading the entry rows.
			if (branchId == null) {
				return new ConditionGraphInfo(null, null, null, true);
			}

			Table<String, Long, DynamicObject> nodeTable = HashBasedTable.create();
			Table<String, String, Long> parentTable = HashBasedTable.create();
			Map<String, Boolean> initNodeStatus = new HashMap<>();

			for (DynamicObject entry : entryEntity) {
				final String currentNode = entry.getString("node");
				final Long entryId = entry.getLong("id");
				String nextNode = entry.getString("nextnode");
				if (StringUtils.isBlank(nextNode)) {
					// A blank nextnode becomes a key unique to its row, e.g. entry 1001 gives
					// "Empty_1001". Terminal rows therefore never share a child key or merge with
					// one another.
					nextNode = "Empty_" + entryId;
				}
				nodeTable.put(currentNode, entryId, entry);
				// Recording the parent under its child is what lets processNodes find the start
				// nodes (rows with no parent) and the merges (rows with several parents).
				parentTable.put(nextNode, currentNode, entryId);
				// 默认节点都未初始化
				initNodeStatus.put(currentNode, false);
			}

			return new ConditionGraphInfo(nodeTable, parentTable, initNodeStatus, false);
		}
	}

	/**
	 * Bundles the lookup arguments for retrieveFieldValues. Its branchId holds whatever value
	 * processNodes passed, which is the entry's valuesetting.
	 */
	private static class BuildValueSettingParams {
		final String nodeValue;
		final Table<String, Long, DynamicObject> nodeTable;
		final Long entityId;
		final String sourceBill;
		final long branchId;

		BuildValueSettingParams(String nodeValue, Table<String, Long, DynamicObject> nodeTable, 
							   Long entityId, String sourceBill, long branchId) {
			this.nodeValue = nodeValue;
			this.nodeTable = nodeTable;
			this.entityId = entityId;
			this.sourceBill = sourceBill;
			this.branchId = branchId;
		}
	}

	/**
	 * Returns the condition label plus the field values for one (node, entry id) row. For the
	 * dispatch-scheme usage, it returns a single value holding the linked event rule names.
	 */
	private ValueSetting buildValueSettingFromNode(String nodeValue, Table<String, Long, DynamicObject> nodeTable, 
												 Long entityId, String sourceBill, long branchId) {
		BuildValueSettingParams params = new BuildValueSettingParams(nodeValue, nodeTable, entityId, sourceBill, branchId);
		final DynamicObject dynObj = params.nodeTable.get(params.nodeValue, params.entityId);
		// An unknown node and entry pair gives an empty label and no field values.
		if (dynObj == null) {
			return ValueSetting.of("", new ArrayList<>());
		}

		final String conditionLabel = buildConditionLabel(dynObj);

		List<FieldValue> fieldValues;
		FahMulConditionUsageEnum usage = FahMulConditionUsageEnum.parseByCode((String) this.getDataModel().getValue("usage"));
		if(usage == FahMulConditionUsageEnum.DISPATCH_SCHEME){
			//调度方案，取值设置显示分支关联的事件生成规则名称
			Long valuesetting = dynObj.getLong("valuesetting");
			String showName = "";
			try{
				// -1 shows the localized no-event text. 0 or null leaves the name empty and runs
				// no query.
				if(valuesetting != null && valuesetting == -1){
					showName = ResManager.loadKDString("不生成事件", "FahConditionSettingPlugin_29", "fi-ai-formplugin");
				}else if(valuesetting != null && valuesetting != 0){
					SqlBuilder sb = new SqlBuilder();

					// Lists the names of the rules linked to this valuesetting, in sequence order.
					sb.append("select r.fname from t_fah_evt_disp_suben e inner join t_fah_evt_gen_rule r on e.fevtgenruleid = r.fid where e.fid = ? order by e.fseq", new Object[]{valuesetting});

					StringBuilder sb2 = new StringBuilder();
					// try-with-resources closes the DataSet even if reading fails.
					try(DataSet dataSet = DB.queryDataSet("VisualCondition_DispatchRule", FAHCommonConstant.AI, sb)) {
						int index = 0;
						while (dataSet.hasNext()) {
							Row row = dataSet.next();
							if (index > 0) {
								sb2.append(";");
							}
							// Names are joined with ";"; for example, rules R1 and R2 give
							// "R1;R2".
							sb2.append(row.getString("fname"));
							index++;
						}
					}
					// Assigned only after every row is read. Any failure inside the outer try
					// therefore leaves the shown name empty.
					showName = sb2.toString();

				}

			}catch(Exception e){}

			// Only the first argument carries text; the other two stay empty for dispatch schemes.
			fieldValues = Collections.singletonList(FieldValue.of(showName, "", ""));
		}else{
			fieldValues = retrieveFieldValues(params);
		}
		return ValueSetting.of(conditionLabel,fieldValues);
	}

	/**
	 * 构建条件标签
	 *
	 * @param dynObj 包含条件信息的DynamicObject
	 * @return 构建好的条件标签
	 */
	private String buildConditionLabel(DynamicObject dynObj) {
		// The operator is stored as text and converted to an integer key for the enum lookup.
		final String operator = dynObj.getString("operator");
		// A blank or unmatched operator keeps the localized default label, so a row with no
		// operator draws as the fallback branch.
		String conditionLabel = ResManager.loadKDString("否则", "VisualConditionDataBuilder_1", "fi-ai-formplugin");
		if (StringUtils.isNotBlank(operator)) {
			final ConditionOperatorCodeEnum operatorCodeEnum = ConditionOperatorCodeEnum.findByKey(ObjectConverterFactory.getInteger(operator));
			if (operatorCodeEnum != null) {
				// The result is the operator name followed by the shown value in double quotes.
				// For example, value_show 100 gives name + "\"100\"".
				conditionLabel = operatorCodeEnum.getName() + "\"" +
						dynObj.getString("value_show") + "\"";
			}
		}
		return conditionLabel;
	}

	/**
	 * 检索字段值列表
	 *
	 * @param params 包含必要参数的对象
	 * @return 字段值列表
	 */
	private List<FieldValue> retrieveFieldValues(BuildValueSettingParams params) {
		// One FieldValue is added per output row of this condition setting.
		final List<FieldValue> fieldValues = new ArrayList<>(2);
		FahMulConditionUsageEnum usage = FahMulConditionUsageEnum.parseByCode((String) this.getDataModel().getValue("usage"));
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(params.sourceBill);

		// 按目标字段分录的顺序查询目标字段
		SqlBuilder sql = new SqlBuilder();
		// The rows are keyed by the model's own id, not by the branch or the entry.
		sql.append("select fOutputTargetField,fAsstactTypeId from t_fah_MulCondition_Out where fid = ? order by fseq, fentryid", new Object[]{this.getDataModel().getValue("id")});
		try(DataSet dataSet = DB.queryDataSet("FahConditionTargetFieldSetting", FAHCommonConstant.AI, sql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				final String outputTargetField = row.getString("fOutputTargetField");
				// 单据取值
				if (usage == FahMulConditionUsageEnum.BILL_FIELD) {
					addBillFieldValue(fieldValues, entityType, outputTargetField, params.branchId, params.sourceBill);
				} else {
					addOtherFieldValue(fieldValues, outputTargetField, row, params.sourceBill, params.branchId);
				}
			}
		}
		// 单据取值按目标字段排序
		if (usage == FahMulConditionUsageEnum.BILL_FIELD) {
			// For bill fields, the query order is replaced by the target field's natural order.
			fieldValues.sort(Comparator.comparing(FieldValue::getTargetField));
		}
		return fieldValues;
	}

	/**
	 * 添加单据字段值到字段值列表
	 *
	 * @param fieldValues 字段值列表
	 * @param mainEntityType 实体类型
	 * @param outputTargetField 输出目标字段
	 * @param branchId 分支ID
	 * @param sourceBill 源单标识
	 */
	private void addBillFieldValue(List<FieldValue> fieldValues, MainEntityType mainEntityType, String outputTargetField, long branchId, String sourceBill) {
		// 取值
		final IDataEntityProperty property = mainEntityType.findProperty(outputTargetField);
		// If the source bill's entity has no such property, the raw field key is shown as the
		// display name.
		String displayName = property != null ? MultiLangUtil.getStringFromLocaleString(property.getDisplayName()) : outputTargetField;
		// The extraction configuration is looked up by branch and field key, and then rendered as
		// text for the source bill.
		final DynamicExtractFieldValueSetData setData = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(branchId, outputTargetField);
		String fieldName = FahConditionSettingUtil.queryExtFieldName(sourceBill, setData);
		fieldValues.add(FieldValue.of(displayName, "", fieldName));
	}

	/**
	 * 添加其他字段值到字段值列表
	 *
	 * @param fieldValues 字段值列表
	 * @param outputTargetField 输出目标字段
	 * @param dynObj 目标字段查询结果行
	 * @param sourceBill 源单标识
	 * @param branchId 分支ID
	 */
	private void addOtherFieldValue(List<FieldValue> fieldValues, String outputTargetField, Row dynObj, String sourceBill, long branchId) {
		// An unknown output field gives a null type. The target field name is then "" and the
		// extraction lookup receives null.
		final FahTargetFieldEnum fieldType = FahTargetFieldEnum.findByNumber(outputTargetField);
		Long asstActTypeId = dynObj.getLong("fAsstactTypeId");
		String fieldName;
		// Only the event-line-condition target field reads its text from the branch's dynamic
		// extraction list. All other types, including both assistant types, use the configured
		// extraction field.
		if (fieldType != FahTargetFieldEnum.ASSTACCTTYPE && fieldType != FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE) {
			// 分录条件字段从分支的动态取数配置中按维度ID取字段名称
			if (fieldType == FahTargetFieldEnum.EVT_LINE_CONDITION) {
				fieldName =  getEventLineConditionFieldName(asstActTypeId, branchId);
			} else {
				fieldName = retrieveValueExtractName(sourceBill, fieldType, branchId, asstActTypeId);
			}
		} else {
			fieldName = retrieveValueExtractName(sourceBill, fieldType, branchId, asstActTypeId);
		}
		// The display name of the target field comes from the enum; a null type shows as "".
		final String targetField = fieldType == null ? "" : fieldType.getName();
		FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode((String) this.getDataModel().getValue("usage"));
		// 分录条件，按ID获取分录类型名称
		if (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) {
			try {
				// Shows the event line type name for this id. If the load returns null, the target
				// field name is shown; if the load fails, the target field name is shown as well.
				DynamicObject asstObj = BusinessDataServiceHelper.loadSingle(asstActTypeId, "fah_evt_linetype","name");
				String evtLineTypeName = asstObj != null ? asstObj.getString("name") : targetField;
				fieldValues.add(FieldValue.of(evtLineTypeName, "", fieldName));
			} catch (Exception e) {
				fieldValues.add(FieldValue.of(targetField, "", fieldName));
			}
		} else if (usageEnum != FahMulConditionUsageEnum.ACCOUNT_RULE && usageEnum != FahMulConditionUsageEnum.REVERSE_ADD_ASST) {
			// 其他使用方式，辅助核算名称单独显示
			try {
				// The assistant type name goes into the second slot instead of being joined to the
				// target field. Any failure, including a null load result, leaves that slot empty.
				DynamicObject asstObj = BusinessDataServiceHelper.loadSingle(asstActTypeId, "bd_asstacttype", "name");
				fieldValues.add(FieldValue.of(targetField, asstObj.getString("name"), fieldName));
			} catch (Exception e) {
				fieldValues.add(FieldValue.of(targetField, "", fieldName));
			}
		} else {
			try {
				// 账簿维度分组规则、倒写辅助信息，辅助核算维度时目标字段名称拼接辅助核算名称
				DynamicObject asstObj = BusinessDataServiceHelper.loadSingle(asstActTypeId, "bd_asstacttype", "name");
				String asstName = asstObj.getString("name");
				if (fieldType == FahTargetFieldEnum.ASSTACCTTYPE || fieldType == FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE) {
					// Only for the two assistant types is the name appended. For example, target
					// field T and assistant type A give "T-A".
					fieldValues.add(FieldValue.of(targetField + "-" + asstName, "", fieldName));
				} else {
					fieldValues.add(FieldValue.of(targetField, "", fieldName));
				}
			} catch (Exception e) {
				fieldValues.add(FieldValue.of(targetField, "", fieldName));
			}
		}
	}

	/**
	 * 按维度ID获取分支配置的动态取数字段文本
	 * @param asstActTypeId 维度ID
	 * @param branchId 分支ID
	 * @return 动态取数字段
	 */
	private String getEventLineConditionFieldName(Long asstActTypeId, long branchId) {
		// The configuration is loaded for the branch only. The loop returns the text of the first
		// entry whose reference value equals the given id.
		final DynamicExtractFieldValueSetData valueSetData = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(branchId);
		if (null != valueSetData) {
			List<DynamicExtractFieldValueSet> fieldValueSetList = valueSetData.getFieldValueSetList();
			for (DynamicExtractFieldValueSet fieldValueSet : fieldValueSetList) {
				if (asstActTypeId.equals(fieldValueSet.getRefPropValue())) {
					return fieldValueSet.getTextValue();
				}
			}
		}
		// Returned when there is no configuration or no entry matches.
		return "";
	}

	/**
	 * 获取边的唯一ID。每两个节点之间连线，即为两个节点形成唯一性
	 * @param source 源节点
	 * @param target 目标节点
	 * @return 边的唯一ID
	 */
	private static String getEdgeId(OrderedNode<ValueSetting> source, OrderedNode<ValueSetting> target) {
		// For example, nodes with ids 11 and 22 give "edge-11-22". Two edges between the same pair
		// share one id.
		return "edge-" + source.getId() + "-" + target.getId();
	}

	/**
	 * 获取取值设置的字段名称
	 *
	 * @param sourceBill 源单标识
	 * @param fieldType 字段类型
	 * @param branchId  分支ID
	 * @param asstActTypeId 维度类型ID(若有)
	 * @return 取值设置文本
	 */
	private String retrieveValueExtractName(String sourceBill, FahTargetFieldEnum fieldType, Long branchId, Long asstActTypeId) {
		// Always queried as a non-worksheet bill. A target type with no configuration gives empty
		// text.
		final DynamicExtractFieldCfg dynamicExtractFieldCfg = queryDynamicExtractFieldConfig(false, fieldType);
		if (dynamicExtractFieldCfg == null) {
			return "";
		}
		// The configuration id, the branch, the assistant type and the field type together select
		// the stored value set.
		final DynamicExtractFieldValueSetData setData = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(branchId, (Long) dynamicExtractFieldCfg.getId(), asstActTypeId, fieldType);
		return FahConditionSettingUtil.queryExtFieldName(sourceBill, setData);
	}


	/**
	 * 查询动态取数字段配置
	 *
	 * @param isWorksheetBill 是否是明细单
	 * @param type            目标字段枚举
	 * @return 动态取数字段配置
	 */
	private DynamicExtractFieldCfg queryDynamicExtractFieldConfig(boolean isWorksheetBill, FahTargetFieldEnum type) {
		return FahConditionSettingUtil.queryDynExtFld(isWorksheetBill, type);
	}

	/**
	 * 边的连接点位置
	 */
	private enum Handle {
		/**
		 * Each constant carries the handle string written into an edge's sourceHandle or
		 * targetHandle.
		 */
		LEFT_SOURCE("left-source"),
		RIGHT_SOURCE("right-source"),
		TOP_SOURCE("top-source"),
		BOTTOM_SOURCE("bottom-source"),
		LEFT_TARGET("left-target"),
		RIGHT_TARGET("right-target"),
		TOP_TARGET("top-target"),
		BOTTOM_TARGET("bottom-target");
		private final String value;

		Handle(String value) {
			this.value = value;
		}
	}

	/**
	 * 将当前对象转换成json字符串
	 *
	 * @return 当前对象的json字符串
	 */
	public String toJsonString() {
		// fastjson serializes this builder through its public getters, so the canvas JSON includes
		// isValid, usage, edges and orderedNodes.
		return JSON.toJSONString(this);
	}

	/**
	 * 将json字符串转换成当前对象
	 *
	 * @param jsonString json字符串
	 * @return 当前对象
	 */
	public static VisualConditionDataBuilder fromJsonString(String jsonString) {
		return JSON.parseObject(jsonString, VisualConditionDataBuilder.class);
	}

	public boolean getIsValid() {
		return isValid;
	}

	public void setIsValid(boolean valid) {
		isValid = valid;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public List<Edge> getEdges() {
		return edges;
	}

	public void setEdges(List<Edge> edges) {
		this.edges = edges;
	}

	public List<OrderedNode<ValueSetting>> getOrderedNodes() {
		return orderedNodes;
	}

	public void setOrderedNodes(List<OrderedNode<ValueSetting>> orderedNodes) {
		this.orderedNodes = orderedNodes;
	}

	/**
	 * Every read of the form in this class goes through this getter.
	 */
	public IDataModel getDataModel() {
		return dataModel;
	}
}
