/*
 * Builds the visitors used by the partitioning code. Each nested factory is itself a visitor whose
 * result is another helper object, chosen by the concrete class of the partitioning it visits. A
 * caller first constructs a factory with the parameters the job needs, which are a field mapping,
 * a partition id, both, or a field set. It then visits a partitioning, and the matching visit
 * overload wraps that partitioning and the stored parameters into a new helper nested in the
 * partitioning's own class. The factories keep no other state, so one factory instance passes the
 * same parameter values to every helper it creates.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * Base of the four factories. It supplies only visitOthers, so each concrete subclass still
 * implements every typed visit method the interface declares.
 */
public abstract class APartitioningVisitorFactory<T> implements IPartitioningVisitor<T> {
    /**
     * Reaching this method always ends in an exception, never a null helper. A caller therefore
     * learns at once that the partitioning has no typed handling in this factory.
     */
    @Override
    public T visitOthers(IPartitioning partitioning) {
        // The message names both this visitor class and the partitioning class, so the failing
        // combination can be identified from the exception alone.
        throw new UnsupportedOperationException("This method of the partitioning visitor " + this.getClass().getName() +
                " is not implemented yet for this type of partitioning " + partitioning.getClass().getName() +
                ". Please extend the class " + this.getClass().getName() + " and implement this method to take into " +
                "account your custom partitioning.");
    }

    /**
     * A visitor factory creating the visitors implementing the calculation of the partitioning implied by another
     * partitioning for a given partitioning.
     */
    public static class PartitioningImplicationCheckerFactory extends APartitioningVisitorFactory<APartitioningImplicationChecker<?>> {
        /**
         * Mapping between the fields of two partitionings. It is stored as passed and handed to
         * every checker this factory creates, so all of them receive the same map instance.
         */
        protected final TIntIntMap fieldMapping;

        public PartitioningImplicationCheckerFactory(TIntIntMap fieldMapping) {
            this.fieldMapping = fieldMapping;
        }

        /**
         * Each overload pairs the visited partitioning with the shared mapping. The checker it
         * returns is nested in that same partitioning class, so the result's type parameter names
         * the visited class.
         */
        @Override
        public APartitioningImplicationChecker<ConstantPartitioning> visit(ConstantPartitioning partitioning) {
            return new ConstantPartitioning.ConstantPartitioningImplicationChecker(partitioning, fieldMapping);
        }

        @Override
        public APartitioningImplicationChecker<SinglePartitioning> visit(SinglePartitioning partitioning) {
            return new SinglePartitioning.SinglePartitioningImplicationChecker(partitioning, fieldMapping);
        }

        @Override
        public APartitioningImplicationChecker<CartesianProductPartitioning> visit(CartesianProductPartitioning partitioning) {
            return new CartesianProductPartitioning.CartesianProductPartitioningImplicationChecker(partitioning, fieldMapping);
        }

        @Override
        public APartitioningImplicationChecker<HierarchicalPartitioning> visit(HierarchicalPartitioning partitioning) {
            return new HierarchicalPartitioning.HierarchicalPartitioningImplicationChecker(partitioning, fieldMapping);
        }

        @Override
        public APartitioningImplicationChecker<MultipleFieldsModuloPartitioning> visit(MultipleFieldsModuloPartitioning partitioning) {
            return new MultipleFieldsModuloPartitioning.MultipleFieldModuloPartitioningImplicationChecker(partitioning, fieldMapping);
        }

        /**
         * Declared with a wildcard result type, unlike the other overloads, although it still
         * returns the checker nested in the adaptive partitioning class.
         */
        @Override
        public APartitioningImplicationChecker<?> visit(AdaptivePartitioning partitioning) {
            return new AdaptivePartitioning.AdaptivePartitioningImplicationChecker(partitioning, fieldMapping);
        }
    }

    /**
     * A visitor factory creating the visitors implementing the calculation implied partitions for a given partitioning.
     */
    public static class ImpliedPartitionRetrieverFactory extends APartitioningVisitorFactory<AImpliedPartitionRetriever<?>> {
        /**
         * Passed, together with implyingPartitionId, to every retriever this factory creates.
         */
        protected final TIntIntMap fieldMapping;
        /**
         * A factory is fixed to one id for its whole life. Retrieving for another id therefore
         * needs a new factory instance.
         */
        protected final int implyingPartitionId;

        public ImpliedPartitionRetrieverFactory(TIntIntMap fieldMapping, int implyingPartitionId) {
            this.fieldMapping = fieldMapping;
            this.implyingPartitionId = implyingPartitionId;
        }

        /**
         * Each overload forwards the partitioning, the mapping and the id, always in that order,
         * to the retriever nested in the visited class.
         */
        @Override
        public AImpliedPartitionRetriever<ConstantPartitioning> visit(ConstantPartitioning partitioning) {
            return new ConstantPartitioning.ConstantPartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
        }

        @Override
        public AImpliedPartitionRetriever<SinglePartitioning> visit(SinglePartitioning partitioning) {
            return new SinglePartitioning.SinglePartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
        }

        @Override
        public AImpliedPartitionRetriever<CartesianProductPartitioning> visit(CartesianProductPartitioning partitioning) {
            return new CartesianProductPartitioning.CartesianProductPartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
        }

        @Override
        public AImpliedPartitionRetriever<HierarchicalPartitioning> visit(HierarchicalPartitioning partitioning) {
            return new HierarchicalPartitioning.HierarchicalPartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
        }

        @Override
        public AImpliedPartitionRetriever<MultipleFieldsModuloPartitioning> visit(MultipleFieldsModuloPartitioning partitioning) {
            return new MultipleFieldsModuloPartitioning.MultipleFieldModuloPartitioningImpliedPartitionRetriever(partitioning,
                    fieldMapping, implyingPartitionId);
        }

        /**
         * The adaptive case returns a wildcard-typed retriever. The constructor arguments follow
         * the same order as the other overloads.
         */
        @Override
        public AImpliedPartitionRetriever<?> visit(AdaptivePartitioning partitioning) {
            return new AdaptivePartitioning.AdaptiveModuloPartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
        }
    }

    /**
     * A visitor factory creating visitors that calculate the partitions of the reduced partitioning using the initially
     * associated partitioning.
     */
    public static class OriginalPartitionRetrieverFactory extends APartitioningVisitorFactory<AOriginalPartitionRetriever<?>> {
        /**
         * The only parameter of this factory. Every retriever it creates gets this same id, so
         * each reduced partition needs its own factory.
         */
        protected final int reducedPartitionId;

        public OriginalPartitionRetrieverFactory(int reducedPartitionId) {
            this.reducedPartitionId = reducedPartitionId;
        }

        /**
         * Unlike the two factories above, no field mapping is involved here. Each retriever is
         * built from the visited partitioning and the id alone.
         */
        @Override
        public AOriginalPartitionRetriever<ConstantPartitioning> visit(ConstantPartitioning partitioning) {
            return new ConstantPartitioning.ConstantPartitioningOriginalPartitionRetriever(partitioning, reducedPartitionId);
        }

        @Override
        public AOriginalPartitionRetriever<SinglePartitioning> visit(SinglePartitioning partitioning) {
            return new SinglePartitioning.SinglePartitioningOriginalPartitionSeeker(partitioning, reducedPartitionId);
        }

        @Override
        public AOriginalPartitionRetriever<CartesianProductPartitioning> visit(CartesianProductPartitioning partitioning) {
            return new CartesianProductPartitioning.CartesianProductPartitioningOriginalPartitionRetriever(partitioning, reducedPartitionId);
        }

        @Override
        public AOriginalPartitionRetriever<HierarchicalPartitioning> visit(HierarchicalPartitioning partitioning) {
            return new HierarchicalPartitioning.HierarchicalPartitioningOriginalPartitionRetriever(partitioning, reducedPartitionId);
        }

        @Override
        public AOriginalPartitionRetriever<MultipleFieldsModuloPartitioning> visit(MultipleFieldsModuloPartitioning partitioning) {
            return new MultipleFieldsModuloPartitioning.MultipleFieldsModuloPartitioningOriginalPartitionSeeker(partitioning, reducedPartitionId);
        }

        @Override
        public AOriginalPartitionRetriever<?> visit(AdaptivePartitioning partitioning) {
            return new AdaptivePartitioning.AdaptivePartitioningOriginalPartitionRetriever(partitioning, reducedPartitionId);
        }
    }

    /**
     * The only factory parameterised by a set of fields rather than by a mapping or an id. Its
     * visit overloads follow the same one-helper-per-partitioning-class pattern as the others.
     */
    public static class GreatestCommonPartitioningCalculatorFactory extends APartitioningVisitorFactory<AGreatestCommonPartitioningCalculator<?>> {
        /**
         * Stored as passed, not copied. Any change the caller makes to this mutable set after
         * construction is seen by calculators created afterwards, because each one is given the
         * set instance at its own construction.
         */
        protected final TIntSet fields;

        public GreatestCommonPartitioningCalculatorFactory(TIntSet fields) {
            this.fields = fields;
        }

        /**
         * Each calculator is the nested GcpCalculator of the visited class, built from that
         * partitioning and the shared field set.
         */
        @Override
        public AGreatestCommonPartitioningCalculator<ConstantPartitioning> visit(ConstantPartitioning partitioning) {
            return new ConstantPartitioning.GcpCalculator(partitioning, fields);
        }

        @Override
        public AGreatestCommonPartitioningCalculator<SinglePartitioning> visit(SinglePartitioning partitioning) {
            return new SinglePartitioning.GcpCalculator(partitioning, fields);
        }

        @Override
        public AGreatestCommonPartitioningCalculator<CartesianProductPartitioning> visit(CartesianProductPartitioning partitioning) {
            return new CartesianProductPartitioning.GcpCalculator(partitioning, fields);
        }

        @Override
        public AGreatestCommonPartitioningCalculator<HierarchicalPartitioning> visit(HierarchicalPartitioning partitioning) {
            return new HierarchicalPartitioning.GcpCalculator(partitioning, fields);
        }

        @Override
        public AGreatestCommonPartitioningCalculator<MultipleFieldsModuloPartitioning> visit(MultipleFieldsModuloPartitioning partitioning) {
            return new MultipleFieldsModuloPartitioning.GcpCalculator(partitioning, fields);
        }

        /**
         * As in the other factories, the adaptive overload is declared with a wildcard result type
         * but still builds that class's own calculator.
         */
        @Override
        public AGreatestCommonPartitioningCalculator<?> visit(AdaptivePartitioning partitioning) {
            return new AdaptivePartitioning.GcpCalculator(partitioning, fields);
        }
    }

}
